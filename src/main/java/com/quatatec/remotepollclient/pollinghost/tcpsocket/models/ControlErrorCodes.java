/*
 * Error codes carried by ControlStatus messages, whose errorCode field starts as NONE.
 */
package com.quatatec.remotepollclient.pollinghost.tcpsocket.models;

public enum ControlErrorCodes {
    NONE,
    JOIN_REJECTED,
    JOIN_TIMEOUT,
    RECONNECTING,
    DISCONNECTED,
    RESPONSES_REJECTED,
}
