/*
 * Owns one OkHttp web socket to the polling server and turns its events into listener callbacks.
 * connect() starts a thread that builds the client, opens the socket with the session cookies,
 * then sleeps until the state leaves CONNECTING and CONNECTED. The OkHttp callbacks drive the
 * volatile state: opening starts heartbeats, while failure and close tear down through cleanup().
 * Bundles are acknowledged, deduplicated by id, split into polling messages, numbered and passed
 * on.
 */
package com.quatatec.remotepollclient.pollinghost.web.websocket;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.quatatec.polling.library.models.AckMessage;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.MessageType;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.PollingMessage;
import com.quatatec.remotepollclient.pollinghost.web.websocket.models.PollingMessageBundle;
import com.quatatec.remotepollclient.pollinghost.web.websocket.models.WebSocketMessage;
import com.quatatec.remotepollclient.utility.RPJsonUtils;

import java.io.IOException;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.apache.commons.collections.buffer.CircularFifoBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the web socket connection to the polling server.
 */
public class WebSocketThread {
    private static final Logger LOGGER = LoggerFactory.getLogger(WebSocketThread.class);

    private OkHttpClient client;
    private WebSocket webSocket;
    /**
     * Volatile because OkHttp callback threads and cleanup() write it while the connect loop and
     * the reconnect thread read it.
     */
    private volatile WebSocketState webSocketState = WebSocketState.DISCONNECTED;
    private Timer heartbeatTimer;
    private WebSocketThreadListener listener;
    /**
     * The no-argument CircularFifoBuffer holds 32 elements, so only the last 32 bundle ids are
     * remembered.
     */
    private CircularFifoBuffer ackIds = new CircularFifoBuffer();
    /**
     * Next local id for a delivered message, cycling through 100 to 30000.
     */
    private long messageId = 100;

    private String pollingServerUrl;

    public WebSocketThread(String pollingServerUrl) {
        this.pollingServerUrl = pollingServerUrl;
    }

    public void setWebSocketThreadListener(WebSocketThreadListener listener) {
        this.listener = listener;
    }

    public WebSocketState getWebSocketState() {
        return webSocketState;
    }

    /**
     * Opens the web socket on a background thread, sending the given cookies with the request.
     *
     * @param cookies cookies
     */
    public void connect(String cookies) {

        Thread webSocketThread = new Thread() {
            @Override
            public void run() {
                // Set on the new thread rather than before start(), so a caller reading the state
                // right after connect() may still see the old value.
                webSocketState = WebSocketState.CONNECTING;
                OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
                clientBuilder.connectTimeout(5, TimeUnit.SECONDS);
                clientBuilder.readTimeout(5, TimeUnit.SECONDS);
                clientBuilder.writeTimeout(5, TimeUnit.SECONDS);

                // Every request from this client, the upgrade included, carries the caller's
                // cookie string.
                clientBuilder.addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request().newBuilder()
                            .addHeader("Cookie", cookies)
                            .build();

                        return chain.proceed(request);
                    }
                });

                String url = pollingServerUrl.replace("https://", "wss://")
                    + "polling-server/remotePollParticipant/v01/websocket";

                LOGGER.info("Connecting to websocket: {}", url);
                Request request = new Request.Builder().url(url).build();

                client = clientBuilder.build();

                webSocket = client.newWebSocket(request, new WebSocketListener() {
                    @Override
                    public void onOpen(WebSocket webSocket, Response response) {
                        super.onOpen(webSocket, response);
                        LOGGER.info("websocket opened");

                        webSocketState = WebSocketState.CONNECTED;
                        // Heartbeats start 1000 ms after opening and repeat every 15000 ms on a
                        // daemon timer.
                        heartbeatTimer = new Timer(true);
                        heartbeatTimer.schedule(new HeartbeatTimerTask(webSocket), 1000, 15000);
                        if (listener != null) {
                            listener.webSocketConnected();
                        }
                    }

                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        super.onMessage(webSocket, text);
                        processMessage(text);
                    }

                    @Override
                    public void onMessage(WebSocket webSocket, ByteString bytes) {
                        // Binary frames are ignored; only text frames are parsed.
                        super.onMessage(webSocket, bytes);
                    }

                    @Override
                    public void onClosing(WebSocket webSocket, int code, String reason) {
                        super.onClosing(webSocket, code, reason);
                    }

                    @Override
                    public void onClosed(WebSocket webSocket, int code, String reason) {
                        super.onClosed(webSocket, code, reason);
                        LOGGER.info("websocket closed");

                        // DISCONNECTED lets the connect thread's loop exit and cancel the
                        // heartbeat timer.
                        webSocketState = WebSocketState.DISCONNECTED;

                        if (listener != null) {
                            listener.webSocketClosed();
                        }

                        cleanup();
                    }

                    @Override
                    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                        super.onFailure(webSocket, t, response);
                        LOGGER.info("websocket failure", t);
                        // Cleanup runs first, so a reconnect sees DISCONNECTED rather than
                        // CONNECTING and calls connect at once.
                        webSocketState = WebSocketState.FAILED;
                        cleanup();
                        if (listener != null) {
                            listener.webSocketFailed();
                        }
                    }
                });

                // Keeps this thread alive for the socket's lifetime, checking once a second;
                // FAILED or DISCONNECTED ends it.
                while (webSocketState == WebSocketState.CONNECTING || webSocketState == WebSocketState.CONNECTED) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        LOGGER.error("Timer exception", e);
                    }
                }

                // Cancelling here covers both failure and close, since each leaves the state
                // outside CONNECTING and CONNECTED.
                if (heartbeatTimer != null) {
                    heartbeatTimer.cancel();
                    heartbeatTimer = null;
                }
            }
        };
        webSocketThread.start();
    }

    /**
     * Closes the web socket and shuts down the client.
     */
    public void cleanup() {
        // Does nothing once webSocket is null, so repeated calls from close, failure,
        // SESSION_CLOSED and WebPollingHost do no further work.
        if (webSocket != null) {
            LOGGER.info("Cleanup of WebSocket");
            // 1000 is the WebSocket protocol's normal-closure code.
            webSocket.close(1000, null);
            webSocket = null;
            webSocketState = WebSocketState.DISCONNECTED;
            // Shutting down the dispatcher's executor releases OkHttp's worker threads, as each
            // connect builds a new client.
            client.dispatcher().executorService().shutdown();
            client = null;
        }
    }

    private void processMessage(String json) {
        // Unparseable text yields null and is dropped; only BUNDLE messages are acted on.
        WebSocketMessage message = WebSocketMessage.loadMessage(json);
        if (message != null) {
            switch (message.getType()) {
                case BUNDLE:
                    processBundle((PollingMessageBundle) message);
                    break;
                default:
                    break;
            }
        }
    }

    private void processBundle(PollingMessageBundle bundle) {

        if (webSocket != null) {
            // Every bundle is acknowledged, repeats included, before the duplicate check.
            AckMessage ackMessage = new AckMessage(bundle.getId());

            try {
                webSocket.send(RPJsonUtils.convertToJson(ackMessage));
            } catch (JsonProcessingException e) {
                LOGGER.error("Exception sending ack message", e);
            }
        }

        // A bundle id among the last 32 seen is skipped, so a resent bundle delivers its messages
        // once.
        if (!ackIds.contains(bundle.getId())) {
            ackIds.add(bundle.getId());
            for (Map message : bundle.getMessages()) {
                try {
                    // Each entry arrives as a generic Map, so it is written back to JSON and
                    // reparsed into its PollingMessage type; null results are skipped.
                    String messageJson = RPJsonUtils.convertToJson(message);
                    PollingMessage pollingMessage = PollingMessage.loadMessage(messageJson);
                    if (pollingMessage != null) {
                        processPollingMessage(pollingMessage);
                    }
                } catch (JsonProcessingException e) {
                    LOGGER.error("Exception processing bundle message", e);
                }
            }
        }

    }

    private void processPollingMessage(PollingMessage message) {
        // SESSION_CLOSED is not forwarded as a message; the listener hears webSocketClosed and the
        // socket is torn down.
        if (message.getType() == MessageType.SESSION_CLOSED) {
            LOGGER.info("session closed");

            if (listener != null) {
                listener.webSocketClosed();
            }

            cleanup();
        } else if (listener != null) {
            // After 30000 is assigned the counter becomes 30001 and is reset to 100.
            message.setId(messageId++);
            if (messageId > 30000) {
                messageId = 100;
            }
            listener.processPollingMessage(message);
        }
    }

}
