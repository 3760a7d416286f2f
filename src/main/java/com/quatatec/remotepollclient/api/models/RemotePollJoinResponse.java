/*
 * Holds two strings, responseWareSessionUuid and presenterId; the fields are public and also have
 * getters and setters, so both paths read and write the same value.
 */
package com.quatatec.remotepollclient.api.models;

public class RemotePollJoinResponse {

    public String responseWareSessionUuid;
    public String presenterId;

    public String getResponseWareSessionUuid() {
        return responseWareSessionUuid;
    }

    public void setResponseWareSessionUuid(String responseWareSessionUuid) {
        this.responseWareSessionUuid = responseWareSessionUuid;
    }

    public String getPresenterId() {
        return presenterId;
    }

    public void setPresenterId(String presenterId) {
        this.presenterId = presenterId;
    }
}
