/*
 * Carries only a message type string behind a plain getter and setter.
 */
package com.quatatec.remotepollclient.api.models;

public class GenericMessage {

    String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
