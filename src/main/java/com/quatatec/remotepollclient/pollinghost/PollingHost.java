/*
 * Base for polling hosts: holds the latest state message, an optional event listener, a connection
 * status and an app id. Subclasses replace currentState as polling changes, and setting a listener
 * replays that state to it at once, so a listener attached late still starts from the latest
 * state.
 */
package com.quatatec.remotepollclient.pollinghost;

import com.quatatec.remotepollclient.interfaces.PollingHostEventListener;
import com.quatatec.remotepollclient.models.GenericPollingMessage;
import com.quatatec.remotepollclient.polling.PollingService;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.PollingMessage;

public abstract class PollingHost {
	/**
	 * Starts as an empty generic message so a listener set before any subclass update still
	 * receives a non-null state.
	 */
	protected PollingMessage currentState = new GenericPollingMessage();
	private PollingHostEventListener pollingHostEventListener;

    private ConnectionStatus connectionStatus = ConnectionStatus.DISCONNECTED;
    private String appId;
	
	public PollingHostEventListener getPollingHostEventListener() {
		return pollingHostEventListener;
	}

	/**
	 * Sets the listener and immediately passes it the current state.
	 */
	public void setPollingHostEventListener(PollingHostEventListener pollingHostEventListener) {
		this.pollingHostEventListener = pollingHostEventListener;
		// A null listener just clears the old one; nothing is delivered.
		if (pollingHostEventListener != null) {
			
			pollingHostEventListener.messageReceivedEvent(currentState);
		}
	}


	/**
	 * Returns the current connection status.
	 */
	public ConnectionStatus getConnectionStatus() {
		return connectionStatus;
	}

	
	public void setConnectionStatus(ConnectionStatus connectionStatus) {
		this.connectionStatus = connectionStatus;
	}

    abstract public void disconnect();
    abstract public void sendStatus(PollingService pollingService);
	abstract public void sendMessage(PollingMessage message);

	public String getAppId() {
		return appId;
	}
	public void setAppId(String appId) {
		this.appId = appId;
	}
	
}
