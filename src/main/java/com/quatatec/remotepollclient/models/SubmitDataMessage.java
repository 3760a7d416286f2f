/*
 * Polling message carrying a ResponseDataModel payload. The constructor presets the type to
 * SUBMIT_DATA, and the payload stays null until setResponseData is called.
 */
package com.quatatec.remotepollclient.models;

import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.MessageType;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.PollingMessage;

public class SubmitDataMessage extends PollingMessage {

    private ResponseDataModel responseData;

    public SubmitDataMessage() {
        setType(MessageType.SUBMIT_DATA);
    }

    public ResponseDataModel getResponseData() {
        return responseData;
    }

    public void setResponseData(ResponseDataModel responseData) {
        this.responseData = responseData;
    }
}
