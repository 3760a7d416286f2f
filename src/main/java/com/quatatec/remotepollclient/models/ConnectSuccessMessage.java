/*
 * Event message describing a successful connection, with the host type, server and extra info
 * passed to connectedEvent. The constructor fills all three and tags the message CONNECT_SUCCESS.
 */
package com.quatatec.remotepollclient.models;

/**
 * Indicates that the polling host has connected.
 */
public class ConnectSuccessMessage extends EventMessage {

    private PollingHostType pollingHostType;
    private String server;
    private String additionalInfo;

    public ConnectSuccessMessage(PollingHostType pollingHostType, String server, String additionalInfo) {
        this.pollingHostType = pollingHostType;
        this.server = server;
        this.additionalInfo = additionalInfo;

        // The type string names the event kind. The setters below change only the payload fields,
        // never this tag.
        this.type = "CONNECT_SUCCESS";
    }

    public PollingHostType getPollingHostType() {
        return pollingHostType;
    }

    public void setPollingHostType(PollingHostType pollingHostType) {
        this.pollingHostType = pollingHostType;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }
}
