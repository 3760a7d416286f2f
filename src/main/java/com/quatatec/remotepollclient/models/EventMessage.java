package com.quatatec.remotepollclient.models;

/**
 * Base of the connection events PollingService hands to its observers; type names the event.
 */
public class EventMessage {

    String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
