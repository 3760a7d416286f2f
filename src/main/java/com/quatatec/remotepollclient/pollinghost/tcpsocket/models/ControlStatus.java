package com.quatatec.remotepollclient.pollinghost.tcpsocket.models;

import java.util.LinkedList;
import java.util.List;

/**
 * Provides status details: the session id, an error code and the status of registered receivers.
 *
 */
public class ControlStatus extends ControlMessage {

    private String sessionId;
    /**
     * Starts as NONE, so a status without an error code reports no error.
     */
    private ControlErrorCodes errorCode = ControlErrorCodes.NONE;
    /**
     * Starts empty and has no setter. getReceivers returns this same list, so callers change it in
     * place.
     */
    private LinkedList<ReceiverModel> receivers = new LinkedList<>();

    public ControlStatus() {
        // ControlMessage.loadMessage has no case for CONTROL_STATUS, so JSON of this type parses
        // to null there.
        this.setMessageType(MessageType.CONTROL_STATUS);
    }

    /**
     * Gets the unique session identifier
     * @return The unique session identifier
     */
    public String getSessionId() { return sessionId; }

    /**
     * Sets the unique session identifier
     * @param sessionId The unique session identifier
     */
    public void setSessionId(String sessionId) { this.sessionId = sessionId; }

    /**
     * Gets the status of all registered receivers
     * @return The status of all registered receivers
     */
    public List<ReceiverModel> getReceivers() {
        return receivers;
    }

    /**
     * Gets the error code associated with this message
     * @return The error code associated with this message
     */
    public ControlErrorCodes getErrorCode() {
        return errorCode;
    }

    /**
     * Sets the error code for this message
     * @param errorCode The error code for this message
     */
    public void setErrorCode(ControlErrorCodes errorCode) {
        this.errorCode = errorCode;
    }

}
