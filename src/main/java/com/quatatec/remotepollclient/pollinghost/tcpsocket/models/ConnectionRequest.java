/*
 * Builds the first control message of a TCP connection, carrying the client's description and
 * application id. The type tag is set in the constructor, so it never has to be set by hand.
 */
package com.quatatec.remotepollclient.pollinghost.tcpsocket.models;

/**
 * First message of a connection: the client's description and application id.
 */
public class ConnectionRequest extends ControlMessage {

    private String description;
    private String appId;

    public ConnectionRequest() {
        this.setMessageType(MessageType.CONNECTION_REQUEST);
    }

    public ConnectionRequest(String description, String appId) {
        // Calling the no-argument constructor first sets the message type, so both constructors
        // produce a CONNECTION_REQUEST.
        this();
        this.description = description;
        this.appId = appId;
    }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
}
