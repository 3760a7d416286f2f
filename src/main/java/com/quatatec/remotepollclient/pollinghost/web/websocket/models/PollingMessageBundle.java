package com.quatatec.remotepollclient.pollinghost.web.websocket.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A bundle of polling messages, each held as a map of its JSON fields; the client acknowledges it
 * by id.
 */
public class PollingMessageBundle extends WebSocketMessage {
	private String id;
	private List<Map<String, Object>> messages = new ArrayList<>();

	public PollingMessageBundle() {
		setType(WebSocketMessageType.BUNDLE);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public List<Map<String, Object>> getMessages() {
		return messages;
	}

	public void setMessages(List<Map<String, Object>> messages) {
		this.messages = messages;
	}
}
