/*
 * Timer task that serializes a fresh HeartbeatMessage and sends it as a text frame on the given
 * web socket. WebSocketThread runs it one second after opening and then every 15 seconds.
 */
package com.quatatec.remotepollclient.pollinghost.web.websocket;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.quatatec.polling.library.models.HeartbeatMessage;
import com.quatatec.remotepollclient.utility.RPJsonUtils;

import java.util.TimerTask;

import okhttp3.WebSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends a heartbeat message over the web socket.
 */
public class HeartbeatTimerTask extends TimerTask {
    protected static final Logger LOGGER = LoggerFactory.getLogger(HeartbeatTimerTask.class);

    private WebSocket webSocket;

    public HeartbeatTimerTask(WebSocket webSocket) {
        this.webSocket = webSocket;
    }

    @Override
    public void run() {
        HeartbeatMessage heartbeatMessage = new HeartbeatMessage();
        try {
            webSocket.send(RPJsonUtils.convertToJson(heartbeatMessage));
        } catch (JsonProcessingException e) {
            // A serialization failure is logged rather than thrown, so the timer thread survives
            // for the next heartbeat.
            LOGGER.error("Exception sending heartbeat message", e);
        }
    }
}
