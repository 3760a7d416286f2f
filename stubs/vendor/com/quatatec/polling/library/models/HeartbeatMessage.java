// Stand-in for the polling library's WebSocket heartbeat message.
package com.quatatec.polling.library.models;

/**
 * Written to the WebSocket as JSON to keep the participant's connection alive.
 */
public class HeartbeatMessage {
    private final String type = "HEARTBEAT";

    public String getType() {
        return type;
    }
}
