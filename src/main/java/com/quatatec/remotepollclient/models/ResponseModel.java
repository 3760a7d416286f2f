package com.quatatec.remotepollclient.models;

import java.util.List;

/**
 * One device's answer to the open question, as sent back to the polling host.
 */
public class ResponseModel {

    String deviceId;
    String userId;
    List<String> responses;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public List<String> getResponses() {
        return responses;
    }

    public void setResponses(List<String> responses) {
        this.responses = responses;
    }
}
