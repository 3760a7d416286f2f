// Stand-in for the polling library's WebSocket acknowledgement message.
package com.quatatec.polling.library.models;

/**
 * Written to the WebSocket as JSON to acknowledge a bundle by its id.
 */
public class AckMessage {
    private final String type = "ACK";
    private final String id;

    public AckMessage(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }
}
