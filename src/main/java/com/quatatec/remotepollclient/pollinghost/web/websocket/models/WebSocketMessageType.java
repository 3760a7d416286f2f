/*
 * Message types that loadMessage switches on; BUNDLE selects bundle parsing.
 */
package com.quatatec.remotepollclient.pollinghost.web.websocket.models;

public enum WebSocketMessageType {
	BUNDLE;
}
