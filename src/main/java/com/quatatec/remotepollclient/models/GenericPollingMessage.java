package com.quatatec.remotepollclient.models;

import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.PollingMessage;

/**
 * A polling message with no question, such as WAITING, RESET_SESSION or POLLING_CLOSED.
 */
public class GenericPollingMessage extends PollingMessage {

    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
