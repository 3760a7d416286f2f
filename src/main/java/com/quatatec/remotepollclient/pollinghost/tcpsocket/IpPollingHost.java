package com.quatatec.remotepollclient.pollinghost.tcpsocket;

import com.quatatec.remotepollclient.interfaces.PollingHostEventListener;
import com.quatatec.remotepollclient.models.ConnectionFailedMessage;
import com.quatatec.remotepollclient.models.PollingHostType;
import com.quatatec.remotepollclient.polling.PollingService;
import com.quatatec.remotepollclient.pollinghost.ConnectionStatus;
import com.quatatec.remotepollclient.pollinghost.PollingHost;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.ip.IpMessageACKHandler;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.ip.IpMessageDataParser;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.ip.messages.TcpMessage;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.ConnectionRequest;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.ControlMessage;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.KeepAlive;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.MessageType;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.PollingMessage;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.Status;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Polling Host Implementation that connects over a TCP socket. Reconnects if the connection is
 * lost and implements some basic transport logic ex. resending/acknowledging packets.
 */
public final class IpPollingHost extends PollingHost {
  private static final Logger LOGGER = LoggerFactory.getLogger(IpPollingHost.class);

  private static final int MAX_PACKET_ID = 65535;
  private static final long KEEP_ALIVE_RECEIVE_TIMEOUT = 3000L;
  private static final int CONNECT_TIMEOUT = 5000;
  private static final int MAX_RECONNECT_TRIES = 5;
  private static final int DELAY_BETWEEN_ATTEMPTS = 5000;

  private final IpMessageDataParser dataParser = new IpMessageDataParser();
  private final IpMessageACKHandler ackHandler = new IpMessageACKHandler();
  private ConcurrentLinkedQueue<TcpMessage> currentSendQueue;
  private final ConcurrentLinkedQueue<TcpMessage> mainSendQueue;
  private final ConcurrentLinkedQueue<TcpMessage> connectSendQueue;

  private Socket socket;
  private boolean socketOpen;
  private Thread sendThread;
  private Thread readThread;
  private Thread reconnectThread;
  private Date lastMessageReceiveDate = new Date();
  private Date lastMessageSendDate = new Date();
  /**
   * Starts at 0 so the first id is 1.
   */
  private Integer packetId = 0;
  private Timer connectTimer;
  private Timer messageTimer;
  private String domainName;
  private String port;
  private String description;
  @Autowired
  private PollingService pollingService;

  /**
   * Default constructor - just setup the IP polling host and send queues.
   */
  public IpPollingHost() {
    mainSendQueue = new ConcurrentLinkedQueue<TcpMessage>();
    connectSendQueue = new ConcurrentLinkedQueue<TcpMessage>();
    // Until CONNECTION_ACCEPTED switches to mainSendQueue, the send thread drains only
    // connect-time control messages, so data queued by sendMessage waits.
    currentSendQueue = connectSendQueue;
  }

  /**
   * Attempts to reconnect to the device. This is done by attempting to connect again till the
   * MAX_RECONNECT_TRIES is reached or we're successful in connecting again.
   */
  private void reconnect() {
    LOGGER.info("Starting Reconnect");

    int attempts = 0;
    long lastAttemptTime = 0;

    try {
      setConnectionStatus(ConnectionStatus.RECONNECTING);

      PollingHostEventListener listener = getPollingHostEventListener();
      if (listener != null) {
        listener.reconnectEvent();
      }

      // The loop also ends once the status leaves RECONNECTING, either through CONNECTION_ACCEPTED
      // setting CONNECTED or through disconnect setting DISCONNECTED.
      while (getConnectionStatus() == ConnectionStatus.RECONNECTING) {
        LOGGER.info("Reconnect attempt " + attempts);

        // The first attempt has lastAttemptTime 0 and does not sleep; later attempts start at
        // least 5000 ms apart, e.g. an attempt that failed after 1200 ms is followed by a 3800 ms
        // sleep.
        if (System.currentTimeMillis() - lastAttemptTime < DELAY_BETWEEN_ATTEMPTS) {
          Thread.sleep(DELAY_BETWEEN_ATTEMPTS - (System.currentTimeMillis() - lastAttemptTime));
        }
        // Checked after the wait, so an attempt accepted meanwhile is kept, and the last of the
        // MAX_RECONNECT_TRIES attempts has the wait to be accepted.
        if (attempts >= MAX_RECONNECT_TRIES || getConnectionStatus() != ConnectionStatus.RECONNECTING) {
          break;
        }

        lastAttemptTime = System.currentTimeMillis();

        try {
          internalConnect();
        } catch (Exception e) {
          LOGGER.info("Exception during internalReconnect", e);
        }

        attempts++;
      }

      if (getConnectionStatus() != ConnectionStatus.CONNECTED) {
        this.disconnect();
      }
    } catch (Exception e) {
      // An interrupt from disconnect during the sleep ends the reconnect here.
      LOGGER.info("Exception while reconnecting", e);
    }
  }

  /**
   * Connects to the device with the specified IP and port.
   * 
   * @param ip
   *          the IP address to connect to
   * @param port
   *          the port to connect on
   * @param description
   *          the description of the system to connect as to the IP Polling Host
   * @return true if we didn't experience any errors trying to connect; false otherwise
   */
  public boolean connect(String ip, Integer port, String description) {
    boolean result = false;

    // While a socket is open this does nothing and returns false.
    if (!socketOpen) {
      try {
        this.domainName = ip;
        this.port = Integer.toString(port);
        this.description = description;

        setConnectionStatus(ConnectionStatus.CONNECTING);

        internalConnect();
        // If no CONNECTION_ACCEPTED arrives within 5000 ms, the timer disconnects.
        startConnectTimer();

        result = true;
      } catch (InterruptedException interruptedException) {
        LOGGER.error("Exception while connecting", interruptedException);
        disconnect();
        getPollingHostEventListener()
            .connectionFailedEvent(ConnectionFailedMessage.DisconnectReason.UNKNOWN);
      } catch (IOException ioException) {
        LOGGER.error("Exception while connecting", ioException);
        disconnect();
        getPollingHostEventListener()
            .connectionFailedEvent(ConnectionFailedMessage.DisconnectReason.UNKNOWN);
      }
    }
    return result;
  }

  /**
   * Internally connect to the device with the specified IP and port.
   * 
   * @throws InterruptedException
   *           if we're interrupted
   * @throws IOException
   *           if there's an IOException
   */
  private void internalConnect() throws InterruptedException, IOException {
    LOGGER.info("Starting internalConnect");

    // Any previous socket and worker threads are torn down first, so repeated calls replace them.
    killConnection();

    // Set before the threads start, because both of their loops run only while this is true.
    socketOpen = true;

    socket = new Socket();
    socket.connect(new InetSocketAddress(domainName, Integer.parseInt(port)), CONNECT_TIMEOUT);
    connectSendQueue.clear();
    currentSendQueue = connectSendQueue;
    startReceiveThread();
    startSendThread();
    // Queued after the send thread starts; the send thread writes it from the connect-only queue.
    sendConnectionRequest();

    LOGGER.info("Finished internalConnect");
  }

  /**
   * Kills the connection.
   */
  private void killConnection() throws IOException {
    // Cleared first so the read and send loops stop at their next check.
    socketOpen = false;

    LOGGER.info("Starting killConnection");

    // Interrupt the read and send threads
    if (readThread != null && readThread.isAlive()) {
      readThread.interrupt();
    }
    if (sendThread != null && sendThread.isAlive()) {
      sendThread.interrupt();
    }

    // Stop the message timer (controls keep alive and stuff)
    stopMessageTimer();

    // Clear the connection only sendQueue
    connectSendQueue.clear();
    currentSendQueue = connectSendQueue;

    // Close the device socket
    if (socket != null) {
      // Closing the socket makes a blocked read in the read thread throw, which lets that thread
      // end.
      socket.close();
      socket = null;
    }

    // Wait for the read and send threads to die before continuing
    while ((readThread != null && readThread.isAlive())
        || (sendThread != null && sendThread.isAlive())) {
      try {
        Thread.sleep(10);
      } catch (InterruptedException interruptedException) {
      }
    }

    LOGGER.info("Ending killConnection");
  }

  /**
   * Disconnects from the device.
   */
  @Override
  public void disconnect() {
    try {
      LOGGER.info("Starting disconnect");

      setConnectionStatus(ConnectionStatus.DISCONNECTED);

      // Kill any re-connection attempts
      if (reconnectThread != null && reconnectThread.isAlive()
          && Thread.currentThread() != reconnectThread) {
        reconnectThread.interrupt();
      }

      killConnection();
      // Only a full disconnect clears pending data; killConnection keeps it, so queued data
      // outlives a reconnect.
      mainSendQueue.clear();

      PollingHostEventListener listener = getPollingHostEventListener();
      if (listener != null) {
        listener.disconnectEvent();
      }
      LOGGER.info("Finished disconnect");
    } catch (IOException e) {
      LOGGER.error("Exception while disconnecting", e);
    }
  }

  /**
   * Value must be from 1-65535.
   * 
   * @return the id of the packet
   */
  private synchronized Integer getPacketId() {
    // Wraps 65535 back to 1, so 0 is never handed out; for example 65534 gives 65535 and the next
    // call gives 1.
    if (packetId >= MAX_PACKET_ID) {
      packetId = 1;
    } else {
      packetId++;
    }

    return packetId;
  }

  /**
   * Gets the description of this IP polling host.
   * 
   * @return the description of this IP polling host
   */
  public String getDescription() {
    return description;
  }

  /**
   * Sends the IP polling host's connection request.
   */
  private void sendConnectionRequest() {
    ConnectionRequest request = new ConnectionRequest(description, getAppId());
    sendControlMessage(request);
  }

  /**
   * Kills the connection if we don't get a connection acknowledgement.
   */
  private void startConnectTimer() {
    if (connectTimer == null) {
      connectTimer = new Timer();
      connectTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          IpPollingHost.this.disconnect();
          // Cancelling ends the timer's thread; clearing the field lets a later connect schedule a
          // new timer.
          connectTimer.cancel();
          connectTimer = null;
        }
      }, CONNECT_TIMEOUT);
    }
  }

  /**
   * Creates and starts a receive thread.
   */
  private void startReceiveThread() {
    readThread = new Thread() {
      @Override
      public void run() {
        try {
          InputStream inputStream = socket.getInputStream();
          int numBytesRead;
          byte[] buffer = new byte[8192];

          while (socketOpen) {
            numBytesRead = inputStream.read(buffer);

            if (numBytesRead > -1) {
              dataParser.processBytes(buffer, numBytesRead);
            } else {
              // A read of -1 means the peer closed the stream.
              startReconnect();
              return;
            }

            if (dataParser.messageCount() > 0) {
              for (TcpMessage message : dataParser.getMessages()) {
                handleMessage(message);
              }
              dataParser.clearMessages();
            }
            // Any received bytes count as activity for the keep-alive check.
            lastMessageReceiveDate = new Date();
          }
        } catch (IOException e) {
          // An IOException while not CONNECTED, such as one caused by killConnection closing the
          // socket, ends the thread without reconnecting.
          if (getConnectionStatus() == ConnectionStatus.CONNECTED) {
            LOGGER.error("Error during Receiver Thread", e);
            startReconnect();
          }
          return;
        }

        LOGGER.info("Read Thread exited");
      }
    };
    readThread.start();
  }

  /**
   * Starts the thread that keeps trying to reconnect.
   */
  private void startReconnect() {
    // Only one reconnect thread runs at a time, even though the read thread, send thread and
    // message timer can all request one.
    if (reconnectThread == null || !reconnectThread.isAlive()) {
      reconnectThread = new Thread() {
        @Override
        public void run() {
          reconnect();
        }
      };

      reconnectThread.start();
    }
  }

  /**
   * Creates and starts the send thread.
   */
  private void startSendThread() {
    sendThread = new Thread() {
      @Override
      public void run() {
        while (socketOpen) {
          // Takes the queue reference once per pass, so switching currentSendQueue while draining
          // does not mix the two queues; the switch is seen on the next pass.
          ConcurrentLinkedQueue<TcpMessage> queue = currentSendQueue;

          while (!queue.isEmpty()) {
            TcpMessage message = queue.peek();
            if (message != null) {
              int retryCount = 0;
              while (retryCount < 3) {
                retryCount++;
                try {
                  message.setSendDate(new Date());
                  // Tracked until acknowledged; the message timer requeues it once it expires. It is
                  // tracked before the write, so an ack that comes back at once finds it.
                  ackHandler.addUnacknowledgedMessage(message);
                  socket.getOutputStream().write(message.getBytes());
                  lastMessageSendDate = new Date();
                  // 100 ends the loop after a good write; a failed write sets 3, so after the loop
                  // retryCount equals 3 only when the last write failed.
                  retryCount = 100;
                } catch (IOException e) {
                  LOGGER.error("Exception attempting to send '"
                      + message.getMessageType() + "'", e);
                  e.printStackTrace();
                  // Not written, so not awaiting an ack.
                  ackHandler.removeUnacknowledgedMessage(message);
                  retryCount = 3;
                }
              }

              if (retryCount == 3) {
                // Unless we disconnected, something is wrong with the connection: the message stays
                // queued and is sent again once reconnected
                if (getConnectionStatus() != ConnectionStatus.DISCONNECTED) {
                  startReconnect();
                  return;
                }
              }

              // The head is removed after a good write, or after a failed one once disconnected.
              queue.remove();
            }
          }

          try {
            sleep(100);
          } catch (InterruptedException interruptedException) {
            LOGGER.error("Exception while send thread was sleeping.", interruptedException);
            return;
          }
        }

        LOGGER.info("Send Thread exited");
      }
    };
    sendThread.start();
  }

  /**
   * Handles a received TCPMessage from the polling device.
   * 
   * @param wrapperMessage
   *          the TCPPollingMessage received from the polling device
   */
  private void handleMessage(TcpMessage wrapperMessage) {
    byte messageType = wrapperMessage.getMessageType();
    ControlMessage controlMessage = wrapperMessage.getControlMessage();

    // ENQ = control message, ACK = acknowledgement, NUL = data message
    if (messageType == TcpMessage.ENQ) {
      // Keep-alives need no handling beyond the ack below.
      if (controlMessage != null && controlMessage.getMessageType() != MessageType.KEEP_ALIVE) {
        handleControlMessage(controlMessage);
      }
    } else if (messageType == TcpMessage.ACK) {
      ackHandler.acknowledgeMessage(wrapperMessage.getPacketId());
    } else if (messageType == TcpMessage.NUL) {
      PollingHostEventListener pollingHostEventListener = getPollingHostEventListener();
      if (pollingHostEventListener != null && wrapperMessage.getPollingMessage() != null) {
        PollingMessage currentMessage = wrapperMessage.getPollingMessage();
        currentState = currentMessage; // Set device state
        pollingHostEventListener.messageReceivedEvent(currentMessage);
      }
    } else {
      LOGGER.error("Unknown message type received: {}", messageType);
    }

    // Every received message with a positive packet id gets an ack, including keep-alives, but
    // acks are never acked themselves, which avoids an endless ack exchange.
    if (messageType != TcpMessage.ACK
        && wrapperMessage.getPacketId() > 0) {
      TcpMessage ackMessage = TcpMessage.ackMessage(wrapperMessage.getPacketId());
      sendTCPMessage(ackMessage);
    }
  }

  /**
   * Handles a received TCPControlMessage from the polling device.
   * 
   * @param message
   *          the TCPControlMessage received from the polling device
   */
  private void handleControlMessage(ControlMessage message) {
    switch (message.getMessageType()) {
      case CONNECTION_ACCEPTED:
        if (connectTimer != null) {
          connectTimer.cancel();
          connectTimer = null;
        }

        setConnectionStatus(ConnectionStatus.CONNECTED);
        currentSendQueue = mainSendQueue;
        startMessageTimer();
        PollingHostEventListener listener = getPollingHostEventListener();
        if (listener != null) {
          listener.connectedEvent(PollingHostType.IP, domainName, port);
        }
        break;
      case DISCONNECT:
        // Disconnect runs on its own thread because this code runs on the read thread, and
        // killConnection waits for the read thread to end, so calling it inline would wait on
        // itself forever.
        new Thread(() -> this.disconnect()).start();
        break;
      default:
        LOGGER.error("Attemping to handle unknown control message");
        break;
    }
  }

  /**
   * Sends the specified control message to the device.
   * 
   * @param message
   *          the ControlMessage to send to the device
   */
  private void sendControlMessage(ControlMessage message) {
    TcpMessage wrapperMessage = TcpMessage.controlMessage(message, getPacketId());
    sendTCPMessage(wrapperMessage);
  }

  /**
   * Sends a message to the device.
   * 
   * @param message
   *          the message to send to the device
   */
  @Override
  public void sendMessage(PollingMessage message) {
    TcpMessage wrapperMessage = TcpMessage.dataMessage(message, getPacketId());
    // The packet id is assigned when the message is queued, not when it is written.
    mainSendQueue.add(wrapperMessage);
  }

  /**
   * Sends the specified TCP message to the device. If the connection is just being established it
   * will only send connection messages such as keep alives.
   * 
   * @param message
   *          the TCPMessage to send to the device
   */
  private void sendTCPMessage(TcpMessage message) {
    // Goes to whichever queue is current, so during connecting it is sent before any data.
    currentSendQueue.add(message);
  }

  /**
   * Creates and starts the message timer.
   */
  private void startMessageTimer() {
    if (messageTimer == null) {
      messageTimer = new Timer();
      messageTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          Date now = new Date();

          // Send a keep alive if we haven't received a message (usually a keep alive) in the
          // allowed time frame
          if ((now.getTime() - lastMessageReceiveDate.getTime()) >= KEEP_ALIVE_RECEIVE_TIMEOUT) {
            KeepAlive keepAlive = new KeepAlive();
            sendControlMessage(keepAlive);
          }

          boolean startReconnect = false;

          // See which of our messages are overdue for an acknowledgement from the device
          ArrayList<TcpMessage> expiredMessages = ackHandler.getExpiredMessages();
          // Any message whose ack is overdue triggers a reconnect; keep-alives are dropped, and
          // other messages are queued again on mainSendQueue so they go out after reconnecting.
          for (TcpMessage message : expiredMessages) {
            // Keep alives are not resent
            if (message.getControlMessage() != null
                && message.getControlMessage().getMessageType() == MessageType.KEEP_ALIVE) {
              startReconnect = true;
              continue;
            }

            startReconnect = true;
            mainSendQueue.add(message);
          }

          if (startReconnect) {
            startReconnect();
          }
        }
      }, 1000, 1000);
    }
  }

  /**
   * Sends the polling service's queue and response counts to the device.
   */
  @Override
  public void sendStatus(PollingService service) {
    Status status = new Status();
    status.setQueueCount(service.getQueueCount());
    status.setResponseCount(service.getResponseCount());
    sendControlMessage(status);
  }

  /**
   * Stops the message timer if one is running.
   */
  private void stopMessageTimer() {
    if (messageTimer != null) {
      messageTimer.cancel();
      messageTimer = null;
    }
  }
}
