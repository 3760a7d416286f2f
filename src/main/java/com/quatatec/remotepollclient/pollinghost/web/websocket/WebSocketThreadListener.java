/*
 * Callbacks from a WebSocketThread to its owner: opened, failed, closed, and each newly delivered
 * polling message.
 */
package com.quatatec.remotepollclient.pollinghost.web.websocket;

import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.PollingMessage;

public interface WebSocketThreadListener {

    void webSocketConnected();
    void webSocketFailed();
    void webSocketClosed();
    void processPollingMessage(PollingMessage pollingMessage);
}
