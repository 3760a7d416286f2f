/*
 * Lists the four states a polling host's connection can be in.
 */
package com.quatatec.remotepollclient.pollinghost;

public enum ConnectionStatus {
    DISCONNECTED, CONNECTING, CONNECTED, RECONNECTING
    
}
