package com.quatatec.remotepollclient.api.models;

/**
 * Body of a 400 or 412 answer; type names the error, e.g. PARTICIPANT_ALREADY_IN_SESSION.
 */
public class BadRequestError {

    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
