package com.quatatec.remotepollclient.pollinghost.tcpsocket.models;

public class ConnectionAccepted extends ControlMessage {

    /**
     * The comm version to be used for transport
     */
    private double commVersion;

    /**
     * CONNECTION_ACCEPTED is the value ControlMessage.loadMessage switches on to choose this
     * class.
     */
    public ConnectionAccepted() {
        this.setMessageType(MessageType.CONNECTION_ACCEPTED);
    }

    /**
     * Returns the comm version to be used for transport
     * @return The comm version to be used for transport
     */
    public double getCommVersion() {
        return commVersion;
    }

    /**
     * Sets the comm version to be used for transport
     * @param commVersion The comm version to be used for transport
     */
    public void setCommVersion(double commVersion) {
        this.commVersion = commVersion;
    }
}
