/*
 * Lifecycle states of one web socket, read by the reconnect logic.
 */
package com.quatatec.remotepollclient.pollinghost.web.websocket;

public enum WebSocketState {
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    FAILED
}
