package com.quatatec.remotepollclient.models;

/**
 * Indicates that the polling host is requesting the connection be dropped.
 */
public class DisconnectMessage extends EventMessage {

    public DisconnectMessage() {
        // Type tag for a host request to drop the connection.
        this.type = "DISCONNECT";
    }
}
