package com.quatatec.remotepollclient.pollinghost.tcpsocket.models;

import com.quatatec.remotepollclient.models.GenericPollingMessage;
import com.quatatec.remotepollclient.models.OpenPollingMessage;
import com.quatatec.remotepollclient.utility.RPJsonUtils;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PollingMessage {

    private static final Logger LOGGER = LoggerFactory.getLogger(PollingMessage.class);

    /**
     * Identifies the message type
     */
    private MessageType type;

    /**
     * Message ID
     */
    private long id;

    /**
     * Loads a polling message from a JSON string, choosing the concrete class by message type.
     * PRESENTATION_POLLING messages are parsed as OpenPollingMessage through RPJsonUtils.
     *
     * @param json The json string of the polling message.
     * @return The parsed polling message, or null if it could not be parsed.
     */
    public static PollingMessage loadMessage(String json) {
        PollingMessage result = null;

        try {
            // Parsed once as the base class only to read the type, then again as the concrete
            // class chosen below.
            PollingMessage message = RPJsonUtils.convertToObject(json, PollingMessage.class);

            switch (message.type) {
                case PRESENTATION_POLLING:
                    result = RPJsonUtils.convertToObject(json, OpenPollingMessage.class);
                    break;
                case WAITING:
                case RESET_SESSION:
                case POLLING_CLOSED:
                    result = RPJsonUtils.convertToObject(json, GenericPollingMessage.class);
                    break;
                default:
                    // Types not listed above keep only type and id.
                    result = RPJsonUtils.convertToObject(json, PollingMessage.class);
                    break;
            }
        } catch (IOException e) {
            // A null result leaves TcpMessage.loadMessage returning a frame whose polling message
            // is null.
            result = null;
            // Only the JSON text is logged, not the exception.
            LOGGER.error(String.format("Error parsing polling message: %s", json));
        }

        return result;
    }

    public MessageType getType() {
        return type;
    }

    public void setType(MessageType type) {
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public void setId(long value) {
        id = value;
    }
}
