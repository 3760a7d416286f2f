/*
 * Runs the client without a UI, linked to a control host on the local machine. At startup it
 * connects to that host on the silentPort port and then relays between it and the polling and
 * receiver services. Receiver changes, polling connection events and host commands all arrive
 * through update. Most of them lead to a ControlStatus listing each receiver's serial number and
 * channel plus the current session id. The session id is the only state kept here: it is set on a
 * successful connection and cleared on a failed one.
 */
package com.quatatec.remotepollclient;

import com.quatatec.remotepollclient.models.ConnectSuccessMessage;
import com.quatatec.remotepollclient.models.ConnectionFailedMessage;
import com.quatatec.remotepollclient.models.DisconnectMessage;
import com.quatatec.remotepollclient.models.ReconnectMessage;
import com.quatatec.remotepollclient.polling.PollingService;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.IpHostService;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.ControlErrorCodes;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.ControlMessage;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.ControlStatus;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.JoinSession;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.ReceiverModel;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.SetChannel;
import com.quatatec.remotepollclient.receiver.ReceiverManagerService;
import com.quatatec.remotepollclient.settings.SettingsService;

import java.util.Observable;
import java.util.Observer;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

/**
 * The bean exists only when silentMode is set to something other than false, which main does for
 * the port argument.
 */
@Service
@ConditionalOnProperty("silentMode")
public class SilentService implements Observer {

	private static final Logger LOGGER = LoggerFactory.getLogger(SilentService.class);

	private String sessionId = null;

	@Autowired
	private TranslationService translationService;

	@Autowired
	private PollingService pollingService;

	@Autowired
	private ReceiverManagerService receiverService;
	
	@Autowired
	private SettingsService settingsService;
	
	@Autowired
	private IpHostService hostService;

	@PostConstruct
	public void initialize() {
		hostService.setAppId(settingsService.getAppId());
		// main sets silentPort together with silentMode, so it is present whenever this bean
		// exists.
		int port = Integer.parseInt(System.getProperty("silentPort"));
		if (!hostService.connect("127.0.0.1", port, "")) {
			LOGGER.error("Error connecting to port {}", port);
			// halt, not exit: exit would wait for Spring's shutdown hook, which waits for the context
			// refresh that is running this method.
			Runtime.getRuntime().halt(-1);
		} else {
			// Observers are added only after a successful connect, so nothing is relayed before
			// the host link exists.
			hostService.addObserver(this);
			pollingService.addObserver(this);
			receiverService.addObserver(this);
			// This first status carries a null session id.
			SendStatus();
		}
	}

	/**
	 * Snapshots every receiver, indexes 0 to getReceiverCount() - 1, at call time; with no
	 * receivers the list is empty.
	 */
	private void SendStatus() {

		ControlStatus status = new ControlStatus();
		status.setSessionId(sessionId);
		for (int i = 0; i < receiverService.getReceiverCount(); i++) {
			ReceiverModel model = new ReceiverModel();
			model.setSerialNumber(receiverService.getSerialNumber(i));
			model.setChannel(receiverService.getChannel(i));
			status.getReceivers().add(model);
		}
		hostService.sendControlMessage(status);
	}

	/**
	 * Same snapshot as SendStatus with the error code added, so the host sees the receivers
	 * alongside the error.
	 */
	public void SendError(ControlErrorCodes error) {
		ControlStatus status = new ControlStatus();
		status.setErrorCode(error);
		status.setSessionId(sessionId);
		for (int i = 0; i < receiverService.getReceiverCount(); i++) {
			ReceiverModel model = new ReceiverModel();
			model.setSerialNumber(receiverService.getSerialNumber(i));
			model.setChannel(receiverService.getChannel(i));
			status.getReceivers().add(model);
		}
		hostService.sendControlMessage(status);
	}

	public boolean getIsConnected() {
		return pollingService.isConnected();
	}

	@Override
	public void update(Observable o, Object arg) {
		if (o instanceof ReceiverManagerService) {
			// Control messages from the receiver service are forwarded unchanged; any other
			// notification triggers a fresh status.
			if (arg instanceof ControlMessage) {
				hostService.sendControlMessage((ControlMessage) arg);
			} else {
				SendStatus();
			}
		} else if (o instanceof PollingService) {
			if (arg instanceof ConnectSuccessMessage) {
				ConnectSuccessMessage msg = (ConnectSuccessMessage) arg;
				// The connection's additional info becomes the session id carried by every later
				// status.
				sessionId = msg.getAdditionalInfo();
				SendStatus();
			} else if (arg instanceof ConnectionFailedMessage) {
				sessionId = null;
				SendError(ControlErrorCodes.JOIN_REJECTED);
			} else if (arg instanceof DisconnectMessage) {
				// The session id is kept on disconnect and reconnect, so these errors still name
				// the last session.
				SendError(ControlErrorCodes.DISCONNECTED);
			} else if (arg instanceof ReconnectMessage) {
				SendError(ControlErrorCodes.RECONNECTING);
			} else if (arg instanceof ControlErrorCodes) {
				SendError((ControlErrorCodes) arg);
			}
		} else if (o instanceof IpHostService) {
			if (arg instanceof SetChannel) {
				SetChannel cmd = (SetChannel) arg;
				for (int i = 0; i < receiverService.getReceiverCount(); i++) {
					// On a serial-number match the channel is set and the method returns without a
					// status; a status goes out only when no receiver matches.
					if (receiverService.getSerialNumber(i).equals(cmd.getSerialNumber())) {
						receiverService.setChannel(i, cmd.getChannel());
						return;
					}
				}
				SendStatus();
			} else if (arg instanceof JoinSession) {
				JoinSession cmd = (JoinSession) arg;
				// The status sent next still has the old session id; the new one arrives with
				// ConnectSuccessMessage.
				pollingService.makeWebConnection(cmd.getUrl(), cmd.getSessionId(), "");
				SendStatus();
			}
		}
	}
}
