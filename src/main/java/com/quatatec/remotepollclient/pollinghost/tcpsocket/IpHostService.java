package com.quatatec.remotepollclient.pollinghost.tcpsocket;

import com.quatatec.remotepollclient.pollinghost.tcpsocket.ip.IpMessageACKHandler;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.ip.IpMessageDataParser;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.ip.messages.TcpMessage;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.ConnectionRequest;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.ControlMessage;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.KeepAlive;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.MessageType;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

/**
 * This service contains the logic required to maintain a TCP session with a host
 */
@Service
@ConditionalOnProperty("silentMode")
public final class IpHostService extends Observable {
	private static final Logger LOGGER = LoggerFactory.getLogger(IpHostService.class);
	/**
	 * Outgoing ids run 1 to 65535 and then wrap to 1, so 0 is never issued. Incoming messages with
	 * id 0 are not acknowledged.
	 */
	private static final int MAX_PACKET_ID = 65535;
	/**
	 * Milliseconds without received data after which the timer queues a keep alive.
	 */
	private static final long KEEP_ALIVE_RECEIVE_TIMEOUT = 3000;
	/**
	 * Used both as the socket connect timeout and as the wait for CONNECTION_ACCEPTED in connect,
	 * in milliseconds.
	 */
	private static final int CONNECT_TIMEOUT = 5000; 
	private static final int MAX_RECONNECT_TRIES = 5;
	private static final int DELAY_BETWEEN_ATTEMPTS = 5000;
	private final IpMessageDataParser dataParser;
	private final IpMessageACKHandler ackHandler;
	/**
	 * Points at connectSendQueue until CONNECTION_ACCEPTED, then at mainSendQueue. killConnection
	 * points it back.
	 */
	private ConcurrentLinkedQueue<TcpMessage> currentSendQueue;
	private final ConcurrentLinkedQueue<TcpMessage> mainSendQueue; 
	private final ConcurrentLinkedQueue<TcpMessage> connectSendQueue; 
	private Socket socket;
	/**
	 * Loop condition for both worker threads. killConnection clears it first so both loops stop.
	 */
	private boolean socketOpen;
	private Thread sendThread;
	private Thread readThread;
	private Thread reconnectThread;
	private Date lastMessageReceiveDate;  // Last known receipt of a TCP message
	private Date lastMessageSendDate;  // Last known send of a TCP message
	private Integer packetId;
	private Timer messageTimer;
	private String domainName;
	private String port;
	private String description;
	private String appId;
	private boolean isConnected = false;

	/**
	 * Create a new IP Message service
	 */
	public IpHostService() {
		dataParser = new IpMessageDataParser();
		ackHandler = new IpMessageACKHandler();
		lastMessageReceiveDate = new Date();
		lastMessageSendDate = new Date();
		packetId = 0;
		mainSendQueue = new ConcurrentLinkedQueue<TcpMessage>();
		connectSendQueue = new ConcurrentLinkedQueue<TcpMessage>();
		currentSendQueue = connectSendQueue;
	}

	/**
	 * Attempts to connect to the specified location.
	 * @param domainName the domain name or IP address to connect to.
	 * @param port the port number.
	 * @param description a description of the client.
	 * @return true if successfully connected, false otherwise
	 */
	public boolean connect(String domainName, Integer port, String description) {
		boolean connected = false;
		// If a socket is already open, nothing is attempted and false is returned.
		if (!socketOpen) {
			try {
				this.domainName = domainName;
				this.port = Integer.toString(port);
				this.description = description;
				isConnected = false;
				internalConnect();
				// Polls every 5 ms, for up to CONNECT_TIMEOUT, for the read thread to see
				// CONNECTION_ACCEPTED. A host that never accepts is disconnected and false is
				// returned.
				long timeout = System.currentTimeMillis() + CONNECT_TIMEOUT;
				while(!isConnected && timeout > System.currentTimeMillis()) {
					Thread.sleep(5);
				}
				if (!isConnected) {
					disconnect();
				}
				connected = isConnected;
			} catch (InterruptedException ex) {
				LOGGER.error("Exception while connecting", ex);
				disconnect();
			} catch (IOException ex) {
				LOGGER.error("Exception while connecting", ex);
				disconnect();
			}
		}

		return connected;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}
	
	/**
	 * Initializes the socket and connects to the specified location
	 * @throws InterruptedException
	 * @throws IOException
	 */
	private void internalConnect() throws InterruptedException, IOException {
		LOGGER.info("Starting internalConnect");
		// Tears down any earlier socket and threads, so only one read and one send thread exist at
		// a time.
		killConnection();
		// Must be set before the threads start, because both loops exit as soon as it is false.
		socketOpen = true;
		socket = new Socket();
		socket.connect(new InetSocketAddress(domainName, Integer.parseInt(port)), CONNECT_TIMEOUT);
		// Cleared after the socket connects, so the connection request queued below is the first
		// message sent.
		connectSendQueue.clear();
		currentSendQueue = connectSendQueue;
		startReceiveThread();
		startSendThread();
		// Queued once the send thread is running. The thread picks it up within its 100 ms poll.
		sendConnectionRequest();
		LOGGER.info("Finished internalConnect");
	}
	
	/**
	 * Stops all threads and closes the socket
	 * @throws IOException
	 */
	private void killConnection() throws IOException {
		socketOpen = false;
		LOGGER.info("Starting killConnection");
		if (readThread != null && readThread.isAlive()) {
			readThread.interrupt();
		}
		if (sendThread != null && sendThread.isAlive()) {
		    sendThread.interrupt(); 
		}
		stopMessageTimer();
		connectSendQueue.clear();
		currentSendQueue = connectSendQueue;

		if (socket != null) {
			// Closing the socket makes a blocked read() end, which an interrupt alone does not do.
			socket.close();
			socket = null;	
		}
		
		// Waits until both threads have ended. Interrupts during the wait are ignored, so it
		// cannot be cut short.
		while ((readThread != null && readThread.isAlive()) 
				|| (sendThread != null && sendThread.isAlive())) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException ex) {
				
			}
		}
		LOGGER.info("Ending killConnection");
	}

	/**
	 * Disconnects with the current host
	 */
	public void disconnect() {
		try {
			LOGGER.info("Starting disconnect");
			if (reconnectThread != null && reconnectThread.isAlive() && Thread.currentThread() != reconnectThread) {
				reconnectThread.interrupt();
			}
			killConnection();
			// Unlike killConnection, this also drops messages queued after acceptance, so none
			// carry over to a later connect.
			mainSendQueue.clear();
			LOGGER.info("Finished disconnect");

		} catch (IOException ex) {
			LOGGER.error("Exception while disconnecting", ex);
		}
	}

	/**
	 * Gets and increments the next packet ID.
	 * @return the next packet ID
	 */
	private synchronized Integer getPacketId() {
		// Example: 65534 becomes 65535, and 65535 becomes 1.
		if (packetId >= MAX_PACKET_ID) {
			packetId = 1;
		} else {
			packetId++;	
		}
		return packetId;
	}
	
	/**
	 * Boot strap the connection to the host
	 */
	private void sendConnectionRequest() {
		ConnectionRequest connectionRequest = new ConnectionRequest(description, 
				appId);
		sendControlMessage(connectionRequest);
	}
	


	/**
	 * Creates and starts the read thread
	 */
	private void startReceiveThread() {
		readThread = new Thread() {
			public void run() {
				try {
					InputStream inStream = socket.getInputStream();
					byte[] buffer = new byte[8192];
					int bytesRead;
					while (socketOpen) {
						bytesRead = inStream.read(buffer);

						// End of stream: Might happen if our socket is closed (calling
						// close() does that).
						if (bytesRead <= -1) {
							return;
						}

						dataParser.processBytes(buffer, bytesRead);
						
						if (dataParser.messageCount() > 0) {
							for (TcpMessage message : dataParser.getMessages()) {
								handleMessage(message);
							}
							dataParser.clearMessages();	
						}
						
						// Any received bytes, even part of a message, count as activity and put
						// off the next keep alive.
						lastMessageReceiveDate = new Date();
					}
				} catch (IOException ex) {
					LOGGER.error("Error during Receiver Thread", ex);
					return;
				}
				LOGGER.info("Read Thread exited");
			}
		};
		readThread.start();
	}

	/**
	 * Creates and starts the send thread
	 */
	private void startSendThread() {
		sendThread = new Thread() {
			public void run() {
				while (socketOpen) {
					// Takes the current queue once per pass, so a switch by CONNECTION_ACCEPTED
					// does not mix queues within one drain.
					ConcurrentLinkedQueue<TcpMessage> queueHandle = currentSendQueue;
					while(!queueHandle.isEmpty()) {
						// Peeked, not polled: the message leaves the queue only after its write
						// attempts.
						TcpMessage message = queueHandle.peek();
						if (message != null) {
							Integer attemptCount = 0;
							while (attemptCount < 3) {
								attemptCount++;
								try {
									message.setSendDate(new Date());
									// Every written message, acks and keep alives included, is
									// tracked until acknowledged, from before the write so that
									// an ack that comes back at once finds it.
									ackHandler.addUnacknowledgedMessage(message);
									socket.getOutputStream().write(message.getBytes());
									lastMessageSendDate = new Date();
									// Any count of 3 or more ends the retry loop; 100 marks a
									// successful write.
									attemptCount = 100;
								} catch (IOException ex) {
									LOGGER.error("Exception attempting to send '" + message.getMessageType() + "'", ex);
									ex.printStackTrace();
									// Not written, so not awaiting an ack.
									ackHandler.removeUnacknowledgedMessage(message);
									attemptCount = 3;
								}

							}
							queueHandle.remove();	
						}
					}
					try {
						sleep(100);
					} catch (InterruptedException ex) {
						LOGGER.error("Exception while send thread was sleeping.", ex);
						return;
					}
				}
				LOGGER.info("Send Thread exited");
			}
		};
		sendThread.start();
	}

	/**
	 * Processes a tcp message
	 * @param wrapperMessage
	 */
	private void handleMessage(TcpMessage wrapperMessage) {
		byte type = wrapperMessage.getMessageType();
		ControlMessage message = wrapperMessage.getControlMessage();
		// ENQ carries a control message. Keep alives are consumed here with no further
		// handling.
		if (type == TcpMessage.ENQ) {
			if ((message != null) && (message.getMessageType() !=  MessageType.KEEP_ALIVE)) {
				handleControlMessage(message);
			}
		} else if (type == TcpMessage.ACK) {
			// ACK acknowledges one of our packets. NUL is ignored silently.
			ackHandler.acknowledgeMessage(wrapperMessage.getPacketId());
		} else if (type != TcpMessage.NUL) {
			LOGGER.error("Unknown message type received: {}", type);
		}

		// Every non-ack message with an id above 0 is acknowledged, including keep alives and
		// unknown types.
		if (type != TcpMessage.ACK && wrapperMessage.getPacketId() > 0) {
			TcpMessage ackMessage = TcpMessage.ackMessage(wrapperMessage.getPacketId());
			sendTCPMessage(ackMessage);
		}
	}

	/**
	 * Handles a control message
	 * @param message The control message
	 */
	private void handleControlMessage(ControlMessage message) {
		switch(message.getMessageType()) {
			case CONNECTION_ACCEPTED:
				isConnected = true;
				// From here on, sends go to mainSendQueue and keep alives start.
				currentSendQueue = mainSendQueue;
				startMessageTimer(); // Now that we have a connection start sending keep alive messages
				break;
			case SET_CHANNEL:
					// Observers receive the ControlMessage itself as the notification argument.
					setChanged();
					notifyObservers(message);
				break;
			case JOIN_SESSION:
					setChanged();
					notifyObservers(message);
				break;
			case DISCONNECT:
				// On its own thread: this runs on the read thread, which killConnection waits for.
				new Thread(this::disconnect).start();
				break;
			default:
				LOGGER.error("Attemping to handle unknown control message");
			break;
		}
	}
	
	/**
	 * Sends a control message
	 * @param message the control message to send
	 */
	public void sendControlMessage(ControlMessage message) {
		TcpMessage wrapperMessage = TcpMessage.controlMessage(message, getPacketId());
		sendTCPMessage(wrapperMessage);
	}

	/**
	 * Adds a tcp message to the send queue
	 * @param message
	 */
	private void sendTCPMessage(TcpMessage message) {
		// Goes to whichever queue is current, so messages queued before acceptance wait in
		// connectSendQueue.
		currentSendQueue.add(message);
	}

	/**
	 * Creates and starts a timer which does the following every second:
	 *   1) If nothing has been received for KEEP_ALIVE_RECEIVE_TIMEOUT, queues a keep alive message.
	 *   2) Moves expired unacknowledged messages (other than keep alives) back to the send queue.
	 *   
	 */
	private void startMessageTimer() {
		// Only one timer runs, so a repeated CONNECTION_ACCEPTED does not start another.
		if (messageTimer == null) {
			messageTimer = new Timer();
			messageTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					Date currentDate = new Date();
					
					// If we haven't received a message in a while, send a keep alive.
					if (currentDate.getTime() - lastMessageReceiveDate.getTime() >= KEEP_ALIVE_RECEIVE_TIMEOUT) {
						KeepAlive keepAlive = new KeepAlive();
						sendControlMessage(keepAlive);
					}
					
					boolean disconnectRequested = false;
					ArrayList<TcpMessage> unacknowledgedMessages = ackHandler.getExpiredMessages();
					for (TcpMessage message : unacknowledgedMessages) {
						// Expired keep alives are dropped. Other expired messages go back on
						// mainSendQueue to be sent again.
						if (message.getControlMessage() != null 
								&& message.getControlMessage().getMessageType() == MessageType.KEEP_ALIVE) {
							disconnectRequested = true;
						} else {
							disconnectRequested = true;
							mainSendQueue.add(message);
						}
					}
				}				
			}, 1000, 1000);
		}
	}

	/**
	 * Stops the message timer
	 */
	private void stopMessageTimer() {
		if (messageTimer != null) {
			messageTimer.cancel();
			messageTimer = null;
		}
	}
}
