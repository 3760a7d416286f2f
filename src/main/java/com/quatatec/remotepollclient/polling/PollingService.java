package com.quatatec.remotepollclient.polling;

import com.quatatec.remotepollclient.analytics.AnalyticsService;
import com.quatatec.remotepollclient.interfaces.PollingHostEventListener;
import com.quatatec.remotepollclient.models.ConnectSuccessMessage;
import com.quatatec.remotepollclient.models.ConnectionFailedMessage;
import com.quatatec.remotepollclient.models.DisconnectMessage;
import com.quatatec.remotepollclient.models.GenericPollingMessage;
import com.quatatec.remotepollclient.models.OpenPollingMessage;
import com.quatatec.remotepollclient.models.PollingHostType;
import com.quatatec.remotepollclient.models.QueueClearMessage;
import com.quatatec.remotepollclient.models.ReconnectMessage;
import com.quatatec.remotepollclient.models.ResponseDataModel;
import com.quatatec.remotepollclient.models.ResponseModel;
import com.quatatec.remotepollclient.models.SubmitDataMessage;
import com.quatatec.remotepollclient.pollinghost.ConnectionStatus;
import com.quatatec.remotepollclient.pollinghost.HardwareTestPollingHost;
import com.quatatec.remotepollclient.pollinghost.PollingHost;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.IpPollingHost;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.MessageType;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.PollingMessage;
import com.quatatec.remotepollclient.pollinghost.web.WebPollingHost;
import com.quatatec.remotepollclient.settings.SettingsService;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service class that handles the receiving and sending of messages from a message queue and the state of the polling session.
 * Utilizes an instance of the PollingHost interface
 */
@Service("pollingService")
public class PollingService extends Observable implements PollingHostEventListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(PollingService.class);

    private PollingHost pollingHost;
    private PollingMessage currentState;
    private OpenPollingMessage latestPollingState;
    private Timer responseTimer;
    /**
     * Filled by addResponse and drained on the timer thread.
     */
    private Queue<ResponseModel> responseQueue = new LinkedBlockingQueue<>();
    private HashMap<String, ResponseModel> responseLookup = new HashMap<>();
    private HashMap<String, ResponseModel> responderLookup = new HashMap<>();

    private ConnectSuccessMessage currentConnectSuccessMessage;

    @Autowired
    private SettingsService settingsService;

    @Autowired
    private AnalyticsService analyticsService;

    /**
     * Disconnects on context shutdown so the timer and host connection are stopped.
     */
    @PreDestroy
    public void destroy() {
        disconnect();
    }

    /**
     * Creates an IP polling host
     * @param domain domain/IP address
     * @param port Port number
     * @param description Session description
     */
    public void makeTcpSocketConnection(String domain, int port, String description) {
        IpPollingHost poll = new IpPollingHost();
        poll.setAppId(settingsService.getAppId());
        try {
            // The host and listener are set before connecting so events raised during connect
            // reach this service.
            pollingHost = poll;
            pollingHost.setPollingHostEventListener(this);

            // Settings are saved as defaults only when connect returns true.
            if (poll.connect(domain, port, description)) {
                LOGGER.info("Connecting to TCP Socket Host");

                // Saving settings values
                settingsService.setDefaultDomain(domain);
                settingsService.setDefaultPort(port);
                settingsService.setDefaultDescription(description);
            }
        } catch (Exception ex) {
            LOGGER.error("Error while making TCP Socket Connection", ex);
        }
    }

    /**
     * Creates a web polling host
     * @param url URL of Web Polling API
     * @param sessionId Session ID
     * @param description Session description
     */
    public void makeWebConnection(String url, String sessionId, String description) {
        WebPollingHost poll = new WebPollingHost(url);
        poll.setAppId(settingsService.getAppId());
        pollingHost = poll;
        pollingHost.setPollingHostEventListener(this);

        poll.connect(sessionId, description);
    }

    /**
     * Lets the anonymous TimerTask pass this service, since `this` inside the task is the task
     * itself.
     */
    public PollingService getPollingService() {
        return this;
    }

    public void makeHardwareTestConnection() {
        HardwareTestPollingHost poll = new HardwareTestPollingHost();
        try {
            pollingHost = poll;
            pollingHost.setPollingHostEventListener(this);

            if (poll.Connect()) {
                LOGGER.info("Connecting to Hardware Test Host");
            }
        } catch (Exception ex) {
            LOGGER.error("Error while making TCP Socket Connection for Hardware Test Host", ex);
        }
    }

    /**
     * Gets the current state (i.e. the most recent message received)
     * @return Current polling message
     */
    public PollingMessage getCurrentState() {
        return currentState;
    }

    /**
     * Obtains the current queue size
     * @return queue size
     */
    public int getQueueCount() {
        return responseQueue.size();
    }

    /**
     * Obtains the current number of responses in the current session
     * @return number of responses
     */
    public int getResponseCount() {
        return responseLookup.size();
    }

    /**
     * Verifies if the polling host is connected
     * @return Connection status
     */
    public boolean isConnected() {
        return pollingHost != null && pollingHost.getConnectionStatus() == ConnectionStatus.CONNECTED;
    }

    /**
     * Verifies if the polling host is connecting
     * @return Connection status
     */
    public boolean isConnecting() {
        return pollingHost != null && pollingHost.getConnectionStatus() == ConnectionStatus.CONNECTING;
    }

    public ConnectSuccessMessage getCurrentConnectSuccessMessage() {
        return currentConnectSuccessMessage;
    }

    /**
     * Disconnects the polling host and notifies observers
     */
    public void disconnect() {
        // Cleared so a view built after disconnecting does not show the old connection details.
        currentConnectSuccessMessage = null;

        if (responseTimer != null) {
            responseTimer.cancel();
            // Set to null so startResponseTimer creates a new timer on the next connect.
            responseTimer = null;
        }

        if (pollingHost != null) {
            pollingHost.disconnect();
        }

        // notifyObservers resets the changed flag, so each of the two notifications needs its own
        // setChanged. Observers first see POLLING_CLOSED, then the DisconnectMessage.
        setChanged();
        currentState = new GenericPollingMessage();
        currentState.setType(MessageType.POLLING_CLOSED);
        notifyObservers(currentState);

        setChanged();
        notifyObservers(new DisconnectMessage());
    }

    /**
     * Constant values for sending response data to the polling host, the interval represents
     * the amount of time between each send in milliseconds, the limit represents the maximum
     * number of responses that are sent at any one time
     */
    private static int RESPONSE_SEND_INTERVAL = 200;
    /**
     * With 200 ms between ticks and 400 per batch, the normal rate is up to 2000 responses a
     * second.
     */
    private static int RESPONSE_SEND_LIMIT = 400;

    /**
     * Starts the timer used for sending responses and questions closing messages to the polling host
     */
    private void startResponseTimer()  {
        // Only one timer runs at a time. A repeated connect event reuses the existing one.
        if (responseTimer == null) {
            responseTimer = new Timer();

            responseTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (pollingHost == null) {
                        responseTimer.cancel();
                        responseTimer = null;
                        return;
                    }

                    // If there are responses in the queue, send them
                    if (responseQueue.size() > 0) {
                        // Normally one batch of up to RESPONSE_SEND_LIMIT goes out per tick. Once
                        // currentState has moved past latestPollingState, batches repeat until the
                        // queue is empty, so answers to the old question are all sent under its
                        // id. For example, 1000 queued responses go out as 400, 400 and 200 within
                        // a single tick.
                        do {
                            LinkedList<ResponseModel> currentResponses = new LinkedList<>();

                            while (responseQueue.size() > 0 && currentResponses.size() < RESPONSE_SEND_LIMIT) {
                                currentResponses.add(responseQueue.poll());
                            }

                            // Batches are always drained from the queue, but they are only
                            // submitted while the latest state is an open poll.
                            if (latestPollingState != null && latestPollingState.getType() == MessageType.PRESENTATION_POLLING) {
                                LOGGER.trace("Sending " + currentResponses.size() + " responses");
                                // Taken once so the question id and the batch belong to the same
                                // poll, even if messageReceivedEvent replaces the field on another
                                // thread.
                                OpenPollingMessage pollingState = latestPollingState;
                                SubmitDataMessage submitDataMessage = new SubmitDataMessage();
                                ResponseDataModel responseDataModel = new ResponseDataModel();
                                responseDataModel.setQuestionId(pollingState.getQuestion().getId());
                                responseDataModel.setBundledResponses(currentResponses);
                                submitDataMessage.setResponseData(responseDataModel);
                                pollingHost.sendMessage(submitDataMessage);
                            }

                            // Status is sent after every batch, whether or not responses were
                            // submitted.
                            pollingHost.sendStatus(getPollingService());
                        } while (currentState != latestPollingState && responseQueue.size() > 0);
                    } else if (currentState != latestPollingState && latestPollingState != null) {
                        // Queue is empty and the state has moved on from the last poll: let the host know
                        pollingHost.sendMessage(new QueueClearMessage());
                        // Cleared so the QueueClearMessage is sent only once. addResponse then
                        // drops responses until the next question opens.
                        latestPollingState = null;
                    }
                }
            }, RESPONSE_SEND_INTERVAL, RESPONSE_SEND_INTERVAL);
        }
    }

    /**
     * Adds response to the response queue and records analytics data
     * @param newResponse the response message to be added
     */
    public void addResponse(ResponseModel newResponse) {
        // Responses are only accepted once a question has opened. Before the first question, and
        // after the queue-clear step, they are dropped.
        if (latestPollingState != null) {
            LOGGER.info("Received Response");
            // Keyed by device, so a later answer from the same device replaces the earlier one
            responseLookup.put(newResponse.getDeviceId(), newResponse);

            // Unlike responseLookup, this map is cleared only on connect, so it counts distinct
            // devices over the whole connection for analytics.
            responderLookup.put(newResponse.getDeviceId(), newResponse);
            responseQueue.add(newResponse);
            analyticsService.setResponders(responderLookup.size());

            // Observers run on a separate thread so the caller is not held up by them. The order
            // of notifications across these threads is not fixed; each thread holds the service's
            // lock so that another cannot clear its changed flag.
            new Thread(() -> {
                synchronized (this) {
                    setChanged();
                    notifyObservers(newResponse);
                }
            }).start();
        } else {
            LOGGER.info("Dropped Response");
        }
    }

    @Override
    public void connectedEvent(PollingHostType pollingHostType, String server, String additionalInfo) {
        // Web session details are kept as defaults. Every other host type goes to the branch
        // below, which requires pollingHost to be an IpPollingHost.
        if (pollingHostType == PollingHostType.WEB && pollingHost != null && pollingHost instanceof WebPollingHost) {
            WebPollingHost webPollingHost = (WebPollingHost)pollingHost;

            settingsService.setDefaultSessionId(webPollingHost.getSessionId());
            settingsService.setDefaultWebDescription(webPollingHost.getDescription());

            analyticsService.StartConnection_Web(webPollingHost.getDescription(),webPollingHost.getSessionId(), webPollingHost.getPresenterId(),
                    webPollingHost.getResponseWareSessionUuid());
        } else {
            IpPollingHost ipPollingHost = (IpPollingHost)pollingHost;
            analyticsService.StartConnection_IP(ipPollingHost.getDescription());
        }

        // The responder count restarts with each connection.
        responderLookup.clear();
        startResponseTimer();

        LOGGER.trace("Connected to Polling Host");

        setChanged();
        // Kept so a view created later can read it in initialize.
        currentConnectSuccessMessage = new ConnectSuccessMessage(pollingHostType, server, additionalInfo);
        notifyObservers(currentConnectSuccessMessage);
    }

    @Override
    public void connectionFailedEvent(ConnectionFailedMessage.DisconnectReason reason) {
        currentConnectSuccessMessage = null;
        PollingHostType type = PollingHostType.IP;

        // A failed web connection also sends a DisconnectMessage before the failure message.
        if (pollingHost != null && pollingHost instanceof WebPollingHost) {
            type = PollingHostType.WEB;
            setChanged();
            notifyObservers(new DisconnectMessage());
        }

        setChanged();
        notifyObservers(new ConnectionFailedMessage(type, reason));
    }

    @Override
    public void reconnectEvent() {
        setChanged();
        notifyObservers(new ReconnectMessage());
    }

    @Override
    public void disconnectEvent() {
        analyticsService.EndConnection();
        LOGGER.trace("Disconnected.");
        setChanged();
        currentState = new GenericPollingMessage();
        notifyObservers(new DisconnectMessage());
        analyticsService.EndConnection();
    }

    @Override
    public void messageReceivedEvent(PollingMessage message) {
        LOGGER.trace("Received message of type '" + message.getType() + "'.");

        // Avoiding redundant notifications
        if (currentState == null || message.getId() != currentState.getId()) {
            if (message.getType() == MessageType.PRESENTATION_POLLING) {
                // Only open-poll messages replace latestPollingState. Any other message changes
                // currentState alone, which lets the timer flush the remaining responses and then
                // send QueueClearMessage.
                latestPollingState = (OpenPollingMessage) message;
                currentState = message;
                // Clearing responses for each new question
                responseLookup.clear();
                responseQueue.clear();
                // Status goes out right away so the host sees the emptied queue for the new
                // question.
                pollingHost.sendStatus(this);
            } else {
                currentState = message;
            }

            // Observers get this message, even if a later one has replaced currentState meanwhile.
            new Thread(() -> {
                synchronized (this) {
                    setChanged();
                    notifyObservers(message);
                }
            }).start();
        }
    }
}
