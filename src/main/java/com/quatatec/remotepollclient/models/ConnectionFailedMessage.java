/*
 * Event message for a failed connection, tagged CONNECT_FAILED, holding the host type and a reason
 * exposed only through getters. The same reason enum is what connectionFailedEvent receives.
 */
package com.quatatec.remotepollclient.models;

/**
 * Indicates that the connection failed.
 */
public class ConnectionFailedMessage extends EventMessage {

    /**
     * UNKNOWN covers failures that fit neither of the specific reasons below.
     */
    public enum DisconnectReason {
        UNKNOWN,

        // The connection failed
        CONNECTION_FAILED,

        // The given session does not exist
        SESSION_DOES_NOT_EXIST
    }

    private PollingHostType pollingHostType;
    private DisconnectReason reason;

    public ConnectionFailedMessage(PollingHostType pollingHostType, DisconnectReason reason) {
        this.pollingHostType = pollingHostType;
        this.reason = reason;

        this.type = "CONNECT_FAILED";
    }

    public PollingHostType getPollingHostType() {
        return pollingHostType;
    }

    public DisconnectReason getReason() {
        return reason;
    }
}
