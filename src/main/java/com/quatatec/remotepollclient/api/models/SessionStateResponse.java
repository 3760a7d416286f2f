/*
 * Wraps a single SessionState value behind a getter and setter; it is null until set.
 */
package com.quatatec.remotepollclient.api.models;

public class SessionStateResponse {

    private SessionState state;

    public SessionState getState() {
        return state;
    }

    public void setState(SessionState state) {
        this.state = state;
    }
}
