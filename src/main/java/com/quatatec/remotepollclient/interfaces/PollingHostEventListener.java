package com.quatatec.remotepollclient.interfaces;

import com.quatatec.remotepollclient.models.ConnectionFailedMessage;
import com.quatatec.remotepollclient.models.PollingHostType;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.PollingMessage;

/**
 * Callbacks a polling host raises for connection lifecycle changes and for each polling message it
 * receives.
 */
public interface PollingHostEventListener {

    /**
     * Indicates that the polling host has connected.
     * @param pollingHostType type of the polling host that connected
     * @param server server that the polling host is connected to
     * @param additionalInfo additional info depending on the polling host type
     */
    void connectedEvent(PollingHostType pollingHostType, String server, String additionalInfo);

    /**
     * Indicates that the connection failed.
     * @param reason the reason the connection failed
     */
    void connectionFailedEvent(ConnectionFailedMessage.DisconnectReason reason);

    /**
     * Indicates that the polling host is requesting a new connection should be established.
     */
    void reconnectEvent();

    /**
     * Indicates that the polling host is requesting the connection be dropped.
     */
    void disconnectEvent();

    /**
     * Receives a polling message from the host; the concrete class can be a PollingMessage
     * subclass such as OpenPollingMessage or QueueClearMessage.
     */
    void messageReceivedEvent(PollingMessage message);
}
