package com.quatatec.remotepollclient.pollinghost.tcpsocket.models;

import com.quatatec.remotepollclient.utility.RPJsonUtils;

import java.io.IOException;

/**
 * Used to encapsulate the data used from an ENQ message.
 *
 */
public class ControlMessage {

    private MessageType messageType;

    /**
     * Loads a Control Message from a JSON string.
     * @param json The JSON to parse
     * @return The parsed message, or null if it could not be parsed or has an unhandled type
     */
    public static ControlMessage loadMessage(String json) {
        ControlMessage result = null;
        try {
            // The JSON is parsed twice: first as the base class only to read messageType, then
            // again as the matching subclass.
            ControlMessage message = RPJsonUtils.convertToObject(json, ControlMessage.class);
            // Types without a case here, such as STATUS and CONTROL_STATUS, leave the result null.
            switch (message.messageType) {
                case CONNECTION_REQUEST:
                    result = RPJsonUtils.convertToObject(json, ConnectionRequest.class);
                    break;
                case CONNECTION_ACCEPTED:
                    result = RPJsonUtils.convertToObject(json, ConnectionAccepted.class);
                    break;
                case SET_CHANNEL:
                    result = RPJsonUtils.convertToObject(json, SetChannel.class);
                    break;
                case JOIN_SESSION:
                    result = RPJsonUtils.convertToObject(json, JoinSession.class);
                    break;
                case DISCONNECT:
                    // DISCONNECT has no fields beyond the type, so the base object is returned as
                    // is.
                    result = message;
                    break;
                case KEEP_ALIVE:
                    result = RPJsonUtils.convertToObject(json, KeepAlive.class);
                    break;
            }
        } catch (IOException e) {
            // A parse failure gives null. The TcpMessage holding it is still returned by
            // TcpMessage.loadMessage.
            result = null;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Gets the message type
     * @return The message type
     */
    public MessageType getMessageType() {
        return messageType;
    }

    /**
     * Sets the message type
     * @param messageType The message type
     */
    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }
}
