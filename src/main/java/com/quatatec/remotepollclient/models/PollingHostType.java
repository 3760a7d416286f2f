/*
 * Kinds of polling host reported with connection and connection-failure events.
 */
package com.quatatec.remotepollclient.models;

public enum PollingHostType {
    IP,
    TEST,
    WEB
}
