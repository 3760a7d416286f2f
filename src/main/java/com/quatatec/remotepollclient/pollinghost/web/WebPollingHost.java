/*
 * Connects this client to a remote poll session over HTTP plus a web socket. connect() joins on a
 * background thread, replays any presentation poll already open, then opens a WebSocketThread and
 * starts a ten-minute continue-session timer. The socket reports back through the listener
 * callbacks: messages go straight to the polling host event listener, and a failure starts a
 * reconnect thread that retries up to five times with growing delays. The ids and the connection
 * status are shared by the caller, the join thread and the reconnect thread.
 */
package com.quatatec.remotepollclient.pollinghost.web;

import com.quatatec.remotepollclient.RemotePollClientApplication;
import com.quatatec.remotepollclient.api.RemotePollApi;
import com.quatatec.remotepollclient.api.WebServiceException;
import com.quatatec.remotepollclient.api.models.GenericMessage;
import com.quatatec.remotepollclient.api.models.RemotePollJoinRequest;
import com.quatatec.remotepollclient.api.models.RemotePollJoinResponse;
import com.quatatec.remotepollclient.api.models.SessionState;
import com.quatatec.remotepollclient.models.ConnectionFailedMessage;
import com.quatatec.remotepollclient.models.OpenPollingMessage;
import com.quatatec.remotepollclient.models.PollingHostType;
import com.quatatec.remotepollclient.models.SubmitDataMessage;
import com.quatatec.remotepollclient.polling.PollingService;
import com.quatatec.remotepollclient.pollinghost.ConnectionStatus;
import com.quatatec.remotepollclient.pollinghost.PollingHost;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.MessageType;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.PollingMessage;
import com.quatatec.remotepollclient.pollinghost.web.websocket.WebSocketState;
import com.quatatec.remotepollclient.pollinghost.web.websocket.WebSocketThread;
import com.quatatec.remotepollclient.pollinghost.web.websocket.WebSocketThreadListener;
import com.quatatec.remotepollclient.utility.RPJsonUtils;

import java.io.IOException;
import java.util.Timer;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polling host that joins a remote poll session over the web API and receives messages via web socket.
 */
public class WebPollingHost extends PollingHost implements WebSocketThreadListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(WebPollingHost.class);

    /**
     * Holds the HTTP session used to join, submit, keep alive and leave; its cookie string also
     * authenticates the web socket.
     */
    private RemotePollApi remotePollApi;
    private WebSocketThread webSocketThread;
    private Thread connectThread;
    private Timer continueSessionTimer;
    private String sessionId;
    private String presenterId;
    private String responseWareSessionUuid;
    private String description;
    private String pollingServerUrl;
    /**
     * Only disconnect() sets this, and nothing resets it, so once it is true webSocketFailed
     * ignores every later failure instead of reconnecting.
     */
    private boolean manualDisconnect = false;

    /**
     * WebPollingHost constructor.
     * @param serverUrl Url of Polling Server
     */
    public WebPollingHost(String serverUrl) {
        remotePollApi = new RemotePollApi(serverUrl);
        pollingServerUrl = serverUrl;
    }

    @Override
    public void disconnect() {
        // The flag is raised before teardown so a socket failure reported while closing does not
        // start a reconnect.
        manualDisconnect = true;
        internalDisconnect();
    }

    private void internalDisconnect() {
        // The socket is closed and the keep-alive timer stopped before leaving, so no
        // continue-session call follows the leave request.
        if (webSocketThread != null) {
            webSocketThread.cleanup();
            webSocketThread = null;
        }

        if (continueSessionTimer != null) {
            continueSessionTimer.cancel();
            continueSessionTimer = null;
        }

        // A failed leave is only logged; the ids are still cleared and the status still becomes
        // DISCONNECTED.
        try {
            remotePollApi.leaveSession();
        } catch (WebServiceException ex) {
            LOGGER.error("Exception leaving session", ex);
        }
        responseWareSessionUuid = null;
        presenterId = null;
        setConnectionStatus(ConnectionStatus.DISCONNECTED);
    }

    @Override
    public void sendMessage(PollingMessage message) {
        // Only SUBMIT_DATA reaches the server; other types are dropped without a log entry, and
        // the cast expects a SubmitDataMessage.
        if (message.getType() == MessageType.SUBMIT_DATA) {
            try {
                remotePollApi.submitData(((SubmitDataMessage) message).getResponseData());
            } catch (WebServiceException ex) {
                LOGGER.error("Exception calling submit data api", ex);
            }
        }
    }

    @Override
    public void sendStatus(PollingService pollingService) {

    }

    /**
     * Joins the session on a background thread and then connects the web socket.
     * @param sessionId sessionId
     * @param locationDescription locationDescription
     */
    public void connect(String sessionId, final String locationDescription) {
        // A non-null connectThread means a join is running, so another call is ignored until that
        // thread clears the field at its end.
        if (connectThread == null) {
            this.sessionId = sessionId;
            description = locationDescription;

            setConnectionStatus(ConnectionStatus.CONNECTING);
            connectThread = new Thread() {
                @Override
                public void run() {
                    RemotePollJoinRequest request = new RemotePollJoinRequest();
                    request.setLocationDescription(locationDescription);
                    // getAppId must return a UUID string, or UUID.fromString throws
                    // IllegalArgumentException on this thread.
                    request.setLocationId(UUID.fromString(WebPollingHost.this.getAppId()));
                    Package applicationPackage = RemotePollClientApplication.class.getPackage();
                    String version = applicationPackage.getImplementationVersion();
                    // getImplementationVersion is null when the jar manifest has no
                    // Implementation-Version, so a fixed version is sent instead.
                    if (version != null) {
                        request.setVersion(version);
                    } else {
                        request.setVersion("2.1.0");
                    }

                    try {
                        RemotePollJoinResponse response = remotePollApi.joinSession(sessionId, request);
                        responseWareSessionUuid = response.responseWareSessionUuid;
                        presenterId = response.presenterId;
                        // A presentation poll already open is pushed to the listener before the
                        // socket connects, so a participant joining mid-poll still sees it.
                        updateCurrentState();
                        connectWebSocket();
                    } catch (WebServiceException ex) {
                        LOGGER.error("Exception joining session", ex);
                        String errorCode = null;
                        boolean shouldDisconnect = true;
                        // Only HTTP 412 has its error body read; PARTICIPANT_ALREADY_IN_SESSION
                        // counts as a successful join and takes the same state refresh and socket
                        // connect.
                        if (ex.getStatusCode() == 412) {
                            errorCode = getJoinError(ex);

                            if (errorCode != null && errorCode.equals("PARTICIPANT_ALREADY_IN_SESSION")) {
                                LOGGER.info("Received participant already in session, connecting web socket");
                                shouldDisconnect = false;
                                updateCurrentState();
                                connectWebSocket();
                            }
                        }
                        // Any other failure ends as DISCONNECTED with an UNKNOWN failure event and
                        // cleared ids.
                        if (shouldDisconnect) {
                            setConnectionStatus(ConnectionStatus.DISCONNECTED);
                            getPollingHostEventListener()
                                    .connectionFailedEvent(ConnectionFailedMessage.DisconnectReason.UNKNOWN);
                            responseWareSessionUuid = null;
                            presenterId = null;
                        }
                    }

                    // Cleared after both success and a handled failure so the next connect() can
                    // start a new join.
                    connectThread = null;
                }
            };
            connectThread.start();
        }
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getResponseWareSessionUuid() {
        return responseWareSessionUuid;
    }

    public String getPresenterId() {
        return presenterId;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public void webSocketConnected() {
        // Setting CONNECTED also ends the reconnect loop, which retries only while the status is
        // RECONNECTING.
        setConnectionStatus(ConnectionStatus.CONNECTED);
        getPollingHostEventListener().connectedEvent(PollingHostType.WEB, "", sessionId);
    }

    @Override
    public void webSocketFailed() {
        // Returning when already RECONNECTING stops a failure during a retry from starting a
        // second reconnect thread.
        if (getConnectionStatus() == ConnectionStatus.RECONNECTING
                || getConnectionStatus() == ConnectionStatus.DISCONNECTED || manualDisconnect) {
            return;
        }

        setConnectionStatus(ConnectionStatus.RECONNECTING);
        getPollingHostEventListener().reconnectEvent();

        Thread reconnectThread = new Thread() {
            @Override
            public void run() {
                try {
                    // Five attempts at most: retry goes 1 to 5 and each wait is 1000*retry ms, so
                    // 1, 2, 3, 4 and 5 seconds, about 15 seconds in all.
                    int retry = 0;
                    try {
                        while (retry <= 4 && getConnectionStatus() == ConnectionStatus.RECONNECTING) {
                            // An attempt still CONNECTING is rechecked every 100 ms rather than
                            // counted as a new retry.
                            if (webSocketThread.getWebSocketState() == WebSocketState.CONNECTING) {
                                sleep(100);
                            } else {
                                retry++;
                                // Wait between retry attempts
                                sleep(1000 * retry);
                                webSocketThread.connect(remotePollApi.getCookieString());
                                // The connect thread sets CONNECTING only once it runs; this pause
                                // lets it do so, so the next pass does not read the old state and
                                // connect again.
                                sleep(100);
                            }
                        }
                    } catch (InterruptedException e) {

                    }

                    // A socket still connecting after the loop gets up to 5000 ms more before the
                    // outcome is judged.
                    long timeout = System.currentTimeMillis() + 5000;
                    while (webSocketThread.getWebSocketState() == WebSocketState.CONNECTING
                            && timeout > System.currentTimeMillis()) {
                        try {
                            sleep(100);
                        } catch (InterruptedException e) {

                        }
                    }

                    LOGGER.info(String.format("Connection status: %s", getConnectionStatus()));

                    // Anything but CONNECTED here, whether retries ran out or the status changed,
                    // ends as DISCONNECTED with a CONNECTION_FAILED event.
                    if (getConnectionStatus() != ConnectionStatus.CONNECTED) {
                        setConnectionStatus(ConnectionStatus.DISCONNECTED);
                        getPollingHostEventListener()
                            .connectionFailedEvent(ConnectionFailedMessage.DisconnectReason.CONNECTION_FAILED);
                    }
                } catch (WebServiceException ex) {
                    // Reached when a WebServiceException escapes the retry loop; handled like a
                    // failed join.
                    LOGGER.error("Exception joining session", ex);
                    setConnectionStatus(ConnectionStatus.DISCONNECTED);
                    getPollingHostEventListener()
                            .connectionFailedEvent(ConnectionFailedMessage.DisconnectReason.UNKNOWN);
                    responseWareSessionUuid = null;
                    presenterId = null;
                }
            }
        };
        reconnectThread.start();
    }

    @Override
    public void webSocketClosed() {
        // Called on a normal close and on a SESSION_CLOSED message; no reconnect follows.
        setConnectionStatus(ConnectionStatus.DISCONNECTED);
        this.getPollingHostEventListener().disconnectEvent();
    }

    @Override
    public void processPollingMessage(PollingMessage pollingMessage) {
        this.getPollingHostEventListener().messageReceivedEvent(pollingMessage);
    }

    private void updateCurrentState() {
        // Only the PRESENTATION_POLLING state is replayed; any other state sends nothing.
        SessionState state = remotePollApi.getCurrentState();
        if (state == SessionState.PRESENTATION_POLLING) {
            OpenPollingMessage message = remotePollApi.getCurrentPresentationState();
            if (message != null) {
                // Id -1 lies outside the 100 to 30000 range WebSocketThread gives live messages.
                message.setId(-1);
                message.setType(MessageType.PRESENTATION_POLLING);
                this.getPollingHostEventListener().messageReceivedEvent(message);
            }
        }
    }

    private void connectWebSocket() {
        webSocketThread = new WebSocketThread(pollingServerUrl);
        webSocketThread.setWebSocketThreadListener(this);
        webSocketThread.connect(remotePollApi.getCookieString());

        // Daemon timer, so it does not keep the JVM alive; the first call comes after 600000 ms
        // (ten minutes), then every ten minutes.
        continueSessionTimer = new Timer(true);
        continueSessionTimer.scheduleAtFixedRate(new ContinueSessionTimerTask(remotePollApi), 600000, 600000);
    }

    /**
     * Returns the server's error type for a failed join, or null when none can be read.
     */
    private String getJoinError(WebServiceException ex) {
        String errorResult = null;

        try {
            String message = ex.getMessage();
            // A non-null exception message is parsed as a JSON GenericMessage; the bad-request
            // error is used only when the message is null.
            if (message != null) {
                GenericMessage errorMessage = RPJsonUtils.convertToObject(message, GenericMessage.class);
                if (errorMessage != null) {
                    errorResult =  errorMessage.getType();
                }
            } else if (ex.getBadRequestError() != null) {
                errorResult =  ex.getBadRequestError().getType();
            }
        } catch (IOException e) {
            // A parse failure lands here and the method returns null, which the caller treats as
            // an ordinary join failure.
            e.printStackTrace();
        }

        return errorResult;

    }
}
