/*
 * Polling message without a payload. Its constructor presets the type to QUEUE_CLEAR, so callers
 * need not set it.
 */
package com.quatatec.remotepollclient.models;

import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.MessageType;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.PollingMessage;

public class QueueClearMessage extends PollingMessage {
    public QueueClearMessage() {
        setType(MessageType.QUEUE_CLEAR);
    }
}
