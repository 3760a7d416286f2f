/*
 * Turns JSON text into a message by reading it once to learn its type, then reading a bundle again
 * as its subclass. Other types keep the first result, and parse failures give null.
 */
package com.quatatec.remotepollclient.pollinghost.web.websocket.models;

import com.quatatec.remotepollclient.utility.RPJsonUtils;

import java.io.IOException;

public class WebSocketMessage {
	private WebSocketMessageType type;

	public WebSocketMessageType getType() {
		return type;
	}

	public void setType(WebSocketMessageType type) {
		this.type = type;
	}

	public static WebSocketMessage loadMessage(String message) {
		WebSocketMessage webSocketMessage = null;

		try {
			WebSocketMessage typeMessage = RPJsonUtils.convertToObject(message, WebSocketMessage.class);
			// A JSON null, or a message with no type, is not a message.
			if (typeMessage == null || typeMessage.getType() == null) {
				return null;
			}

			switch (typeMessage.getType()) {
				case BUNDLE:
					// Parsing the same text again fills the bundle's own fields, which the base
					// class lacks.
					webSocketMessage = RPJsonUtils.convertToObject(message, PollingMessageBundle.class);
					break;
				default:
					webSocketMessage = typeMessage;
					break;
			}
		} catch (IOException e) {
			webSocketMessage = null;
		}

		return webSocketMessage;
	}
}
