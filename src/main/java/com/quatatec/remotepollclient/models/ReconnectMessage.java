package com.quatatec.remotepollclient.models;

/**
 * Indicates that the polling host is requesting a new connection should be established.
 */
public class ReconnectMessage {
}
