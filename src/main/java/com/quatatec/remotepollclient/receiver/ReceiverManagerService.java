package com.quatatec.remotepollclient.receiver;

import com.quatatec.remotepollclient.TranslationService;
import com.quatatec.remotepollclient.models.AnswerModel;
import com.quatatec.remotepollclient.models.DisconnectMessage;
import com.quatatec.remotepollclient.models.GenericPollingMessage;
import com.quatatec.remotepollclient.models.OpenPollingMessage;
import com.quatatec.remotepollclient.models.PollingType;
import com.quatatec.remotepollclient.models.QuestionModel;
import com.quatatec.remotepollclient.models.ResponseModel;
import com.quatatec.remotepollclient.models.ResponseType;
import com.quatatec.remotepollclient.polling.PollingService;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.ControlMessage;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.MessageType;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.PollingMessage;
import com.quatatec.remotepollclient.settings.SettingsService;
import com.quatatec.responsecardsdk.Device;
import com.quatatec.responsecardsdk.License;
import com.quatatec.responsecardsdk.Participant;
import com.quatatec.responsecardsdk.PresenterCardCommand;
import com.quatatec.responsecardsdk.Response;
import com.quatatec.responsecardsdk.internal.Question;
import com.quatatec.responsecardsdk.presentation.Presentation;
import com.quatatec.responsecardsdk.presentation.PresentationListener;
import com.quatatec.responsecardsdk.presentation.PresentationSetting;
import com.quatatec.responsecardsdk.presentation.PresentationSettingBuilder;
import com.quatatec.responsecardsdk.question.Essay;
import com.quatatec.responsecardsdk.question.MultipleChoice;
import com.quatatec.responsecardsdk.question.MultipleChoiceType;
import com.quatatec.responsecardsdk.question.MultipleResponseMultipleChoice;
import com.quatatec.responsecardsdk.question.Numeric;
import com.quatatec.responsecardsdk.question.SingleResponseMultipleChoice;
import com.quatatec.responsecardsdk.receiver.Receiver;
import com.quatatec.responsecardsdk.receiver.ReceiverListener;
import com.quatatec.responsecardsdk.receiver.ReceiverManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service that manages connection, reception and transmission to various
 * receivers
 * 
 */
@Service
public class ReceiverManagerService extends Observable implements Observer, PresentationListener, ReceiverListener {
	private final static Logger LOGGER = LoggerFactory.getLogger(ReceiverManagerService.class);

	private static final String SDK_LICENSE = "YOUR_SDK_LICENSE";
	private static final String SALT = "YOUR_LICENSE_SALT";
	private static final String CHECKSUM = "YOUR_LICENSE_CHECKSUM";
	private static final int LICENSE_TYPE = 3;

	private Presentation presentation;        // The current presentation
	private ReceiverManager receiverManager;  // The current receiver manager
	private QuestionModel currentQuestion;    // A pointer to the current question broadcast by the presenter
	
	private QuestionModel currentRemotePollQuestion; // A reference pointer of the remote poll question type (needed for TransmitValue methods to work properly)

	private ArrayList<Receiver> receivers = new ArrayList<Receiver>();
	
	@Autowired
	private SettingsService settingsService;
	@Autowired
	private TranslationService translationService;
	@Autowired
	private PollingService pollingService;

	@PostConstruct
	public void initialize() {
		final License license = new License(SALT, SDK_LICENSE, CHECKSUM, LICENSE_TYPE);

		// Get the receiver manager from the SDK
		receiverManager = ReceiverManager.getInstance(license);
		// Set this class to manage the receivers
		receiverManager.setReceiverListener(this);

		// Add the list of attached receivers
		addReceivers(receiverManager.getAllReceivers());
		// Build the initial presentation and attach any connected receivers to it
		buildPresentation(receiverManager.getAllReceivers());

		pollingService.addObserver(this);
	}
	
	@PreDestroy
	public void destroy() {
		// Cleared before closing so stateChanged no longer builds a presentation from the closed
		// manager.
		receiverManager = null;
    	ReceiverManager.closeInstance();
	}
	
	public int getReceiverCount() {
		return receivers.size();
	}

	/**
	 * index must be below getReceiverCount(); getChannel reads settings instead and works for any
	 * slot.
	 */
	public String getSerialNumber(int index) {
		return receivers.get(index).getId();
	}
	
	public String getVersion(int index) {
		return receivers.get(index).getFirmwareVersion();
	}

	public int getChannel(int index) {
		return settingsService.getDefaultChannel(index);
	}

	/**
	 * Set the channel ID for the given receiver
	 */
	public void setChannel(int index, int channel) {
		// The default is saved even when no receiver is at this index, so a receiver that later
		// fills the slot picks it up.
		settingsService.setDefaultChannel(index, channel);
		if (receivers.size() > index) {
			receivers.get(index).setChannel(channel);
		}
		setChanged();
		notifyObservers();
	}

	/**
	 * Create and associate any new receivers to the presentation
	 * @param receivers
	 */
	private void buildPresentation(final List<Receiver> receivers) {
		// An empty list leaves presentation as it was.
		if (!receivers.isEmpty()) {
			// Create a new presentation object
			presentation = new Presentation();

			// Create Presentation settings builder - which will manage the listeners and receivers
			PresentationSettingBuilder presentationSettingBuilder = new PresentationSettingBuilder();
			// Add the set of receivers to this presentation settings object
			presentationSettingBuilder.setReceivers(receivers);
			// Add this class to manage presentation events
			presentationSettingBuilder.setPresentationListener(this);

			// Build the presentation settings and assign it to the current presentation
			PresentationSetting presentationSetting = presentationSettingBuilder.build();
			presentation.setPresentationSetting(presentationSetting);

			// Running with the system property silentMode=true enables the presenter card.
			if ("true".equals(System.getProperty("silentMode")))
				presentation.enablePresenterCard();

			// if there is a current question then also set it in the presentation
			if (currentQuestion != null)
				setQuestion(this.currentQuestion);
		}
	}

	/**
	 * Some changes like number of receivers connected require that the presentation be
	 * rebuilt and restarted.
	 */
	private void rebuildPresentation() {
		// Cleared first so a rebuild with no receivers leaves it null and stateChanged will try
		// again later. Built from the list receiverAdded and receiverRemoved have just updated.
		presentation = null;
		buildPresentation(this.receivers);

		if (presentation != null) {
			// if a current question exists then restart the presentation
			if (currentQuestion != null) {
				// Restarted only while a poll is open; otherwise the new presentation stays
				// stopped.
				presentation.start();
			}
		}
	}

	/**
	 * Configure and set the question in our presentation object
	 */
	private void setQuestion(QuestionModel question) {
		// Kept so responseReceivedEvent can turn keypad choice numbers back into values with
		// TransmitValue. Types other than MULTIPLE_CHOICE and TEXT leave the presentation's
		// question unchanged.
		currentRemotePollQuestion = question;
		
		// Remote Poll has different question objects for multiple choice based on the number of "max allowed"
		if (question.getType() == PollingType.MULTIPLE_CHOICE) {
			MultipleChoice turningAPIQuestion;
			
			// handle single selection questions
			if (question.getResponseLimit() == 1) {
				// A limit of 1 uses the single-response type; any other limit sets a response
				// count and duplicate rule.
				SingleResponseMultipleChoice singleAnswerQuestion = new SingleResponseMultipleChoice();
	
				singleAnswerQuestion.setAnswerChoiceCount(question.getAnswers().size());
				turningAPIQuestion = singleAnswerQuestion;
			}
			// handle multiple selection
			else {
				MultipleResponseMultipleChoice multiAnswerQuestion = new MultipleResponseMultipleChoice();
				
				multiAnswerQuestion.setResponseCount(question.getResponseLimit());
				multiAnswerQuestion.setAllowDuplicates(question.isAllowDuplicates());
				turningAPIQuestion = multiAnswerQuestion;
			}
			
			// determine decimal versus alpha
			String firstDisplayValue = question.getAnswers().get(0).getDisplayValue();
			
			// The first answer's label sets the keypad format: A or a gives ALPHA, 0 gives
			// zero-based, anything else one-based numeric. At least one answer is needed.
			switch (firstDisplayValue) {
				case "A":
				case "a":
					turningAPIQuestion.setType(MultipleChoiceType.ALPHA);
					break;
				case "0":
					turningAPIQuestion.setType(MultipleChoiceType.NUMERIC_ZERO_BASED);
					break;
				default:
					turningAPIQuestion.setType(MultipleChoiceType.NUMERIC);
					break;
			}
			
			presentation.setQuestion(turningAPIQuestion);
		}
		
		// If there is a ResponseType then it must be a text question (numeric or essay)
		else if (question.getType() == PollingType.TEXT) {
			// if the ResponseType is NUMERIC then it is a turning numeric question
			if (question.getResponseType() == ResponseType.NUMERIC ) {
				Numeric numericQuestion = new Numeric();
				presentation.setQuestion(numericQuestion);
			}
			// Otherwise default to an essay question
			else {
				Essay essayQuestion = new Essay();
				presentation.setQuestion(essayQuestion);
			}
		}
	}

	/**
	 * Add a list of receivers to the currently managed set of devices
	 * 
	 * @param receivers
	 */
	public void addReceivers(final List<Receiver> receivers) {
		// Replaces the list; each receiver gets the saved default channel of its position, e.g.
		// the second receiver gets getDefaultChannel(1).
		this.receivers.clear();
		int channelIndex = 0;
		for (Receiver r: receivers) {
			this.receivers.add(r);
			r.setChannel(settingsService.getDefaultChannel(channelIndex));
			channelIndex++;
		}
		setChanged();
		notifyObservers();
	}

	public String getChannels() {
		// Comma-separated channels such as "41, 42", or the translated "none" when no receiver is
		// attached.
		String channels = "";
		if(receivers.size() == 0) {
			channels = translationService.getTranslation("none");
		}
		for (Receiver receiver: receivers) {
			if(!channels.isEmpty()) {
				channels += ", " + receiver.getChannel();
			} else {
				channels += receiver.getChannel();
			}
		}
		return channels;
	}
	
	/**
	 * A receiver has been unplugged
	 */
	@Override
	public void receiverRemoved(Receiver receiver) {
		receivers.remove(receiver);
		// Channels are reassigned by position, so with two receivers, removing the first gives the
		// remaining one slot 0's default channel.
		int channelIndex = 0;
		for (Receiver r: receivers) {
			r.setChannel(settingsService.getDefaultChannel(channelIndex));
			channelIndex++;
		}
		rebuildPresentation();
		setChanged();
		notifyObservers();
	}

	/**
	 * A receiver has been plugged in
	 */
	@Override
	public void receiverAdded(Receiver receiver) {
		receivers.add(receiver);
		// The new receiver is last, so it takes the default channel of slot size - 1.
		receiver.setChannel(settingsService.getDefaultChannel(receivers.size() - 1));
		rebuildPresentation();
		setChanged();
		notifyObservers();
	}

	/**
	 * Determine the current state and start or stop the appropriate presentation
	 */
	public void stateChanged(PollingMessage msg) {	
		// Ensure a presentation object exists
		if (presentation == null && receiverManager != null)
			buildPresentation(receiverManager.getAllReceivers());

		// PRESENTATION_POLLING opens a question, but an UNKNOWN question type is ignored and the
		// current one is kept. Any other message closes the poll and stops the presentation.
		if (msg.getType() == MessageType.PRESENTATION_POLLING) {
			OpenPollingMessage openPollingMessage = ((OpenPollingMessage)msg);
			QuestionModel question = openPollingMessage.getQuestion();

			if (question.getType() != PollingType.UNKNOWN) {
				// Stored even without a presentation so buildPresentation applies it once one
				// exists.
				this.currentQuestion = question;
				if (presentation != null) {
					setQuestion(currentQuestion);
					presentation.start();
				}
			}
		} else {
			this.currentQuestion = null;
			if(presentation != null) {
				presentation.stop();
			}
		}
	}

	/**
	 * Response received from a device
	 */
	@Override
	public void responseReceivedEvent(Response response) {
		
		ResponseModel newResponse = null;
		
		String deviceId = response.getDevice().getId();
		String responseValue = response.getResponse();
		
		// This is the SDK question, not the currentQuestion field.
		Question currentQuestion = presentation.getQuestion();
		
		if (currentQuestion.getClass().equals(SingleResponseMultipleChoice.class)) {
			SingleResponseMultipleChoice svQuestion = (SingleResponseMultipleChoice) currentQuestion;
			MultipleChoiceType type = svQuestion.getType();
			if (type.equals(MultipleChoiceType.ALPHA)) {
				// An uppercase letter becomes its one-based number, e.g. 'C' gives 3.
				char letter = responseValue.charAt(0);
				int offset = letter - 'A';
				offset += 1;
				responseValue = Integer.toString(offset);
			}

			try {
				int choiceNumber = Integer.parseInt(responseValue);
				// one-based keypad choices are shifted down by one; '0' is the tenth choice, index 9
				if(!type.equals(MultipleChoiceType.NUMERIC_ZERO_BASED)) {
					if(choiceNumber == 0) {
						choiceNumber = 9;
					}
					else {
						choiceNumber -= 1;
					}
				}
				
				// Example: keypad 3 reaches TransmitValue as 2 in a one-based format, and stays 3
				// in a zero-based one.
				responseValue = currentRemotePollQuestion.TransmitValue(choiceNumber);

			} catch (Exception e) {
				// A non-number or any TransmitValue failure drops the whole response.
				responseValue = null;
			}
			
			if (responseValue != null) {
				newResponse = new ResponseModel();
				
				newResponse.setDeviceId(deviceId);
				newResponse.setUserId(response.getDevice().getCustomId());
				newResponse.setResponses(new ArrayList<String>(1));
				newResponse.getResponses().add(responseValue);
			}
		}
		else if (currentQuestion.getClass().equals(MultipleResponseMultipleChoice.class)) {
			
			// Selections arrive comma-separated, e.g. "A,C", and each is converted like a single
			// response.
			String[] splitResponses = responseValue.split(",");
			List<String> newResponses = new ArrayList<String>();
			
			MultipleResponseMultipleChoice mvQuestion = (MultipleResponseMultipleChoice) currentQuestion;
			MultipleChoiceType type = mvQuestion.getType();
			
			for (int index = 0; index < splitResponses.length; index++) {
				responseValue = splitResponses[index];
				if (type.equals(MultipleChoiceType.ALPHA)) {
					char letter = responseValue.charAt(0);
					int offset = letter - 'A';
					offset += 1;
					responseValue = Integer.toString(offset);
				}
	
				try {
					int choiceNumber = Integer.parseInt(responseValue);
					// one-based keypad choices are shifted down by one; '0' is the tenth choice, index 9
					if(!type.equals(MultipleChoiceType.NUMERIC_ZERO_BASED)) {
						if(choiceNumber == 0) {
							choiceNumber = 9;
						}
						else {
							choiceNumber -= 1;
						}
					}
					
					responseValue = currentRemotePollQuestion.TransmitValue(choiceNumber);
	
				} catch (Exception e) {
					// An invalid selection is skipped; the others are still sent.
					responseValue = null;
				}
				
				// validate the response
				if (responseValue != null) {
					// validate we are not over the responses limit
					if (newResponses.size() < mvQuestion.getResponseCount()) {
						// Only the first getResponseCount valid selections are kept.
						newResponses.add(responseValue);
					}
				}
			}
			
			// Sent even when no selection was valid, as an empty list.
			newResponse = new ResponseModel();
			newResponse.setDeviceId(deviceId);
			newResponse.setUserId(response.getDevice().getCustomId());
			newResponse.setResponses(newResponses);
		}
		else {
			// Numeric and essay responses pass through unchanged.
			newResponse = new ResponseModel();
			newResponse.setDeviceId(deviceId);
			newResponse.setUserId(response.getDevice().getCustomId());
			newResponse.setResponses(new ArrayList<String>(1));
			newResponse.getResponses().add(response.getResponse());
		}
		
		if (newResponse != null) {
			pollingService.addResponse(newResponse);
		}
	}

	/**
	 * Not implemented
	 */
	@Override
	public boolean isValidParticipantLogin(Device device, Participant participant) {
		return false;
	}

	/**
	 * Not implemented
	 */
	@Override
	public void participantMessageReceivedEvent(Device device, String messageText) {
	}

	/**
	 * Used to handle a PresenterCard command press.
	 */
	@Override
	public void presenterCardCommandReceivedEvent(Device device, PresenterCardCommand presenterCardCommand) {
		// Commands without a mapping are dropped; mapped ones go to observers as a ControlMessage.
		ControlMessage controlMessage = new ControlMessage();
		LOGGER.info("PresenterCard command received '" + presenterCardCommand.name() + "'");
		switch (presenterCardCommand) {
			case BACK:
				controlMessage.setMessageType(MessageType.COMMAND_BACK);
				break;
			case FORWARD:
				controlMessage.setMessageType(MessageType.COMMAND_FORWARD);
				break;
			case START_STOP:
				controlMessage.setMessageType(MessageType.COMMAND_START_STOP);
				break;
			case SHOW_HIDE:
				controlMessage.setMessageType(MessageType.COMMAND_SHOW_HIDE);
				break;
			case PROGRAMMABLE_1:
				controlMessage.setMessageType(MessageType.COMMAND_OPTION_1);
				break;
			case PROGRAMMABLE_2:
				controlMessage.setMessageType(MessageType.COMMAND_OPTION_2);
				break;
			case PROGRAMMABLE_3:
				controlMessage.setMessageType(MessageType.COMMAND_OPTION_3);
				break;
			default:
				controlMessage = null;
				break;
		}

		if (controlMessage != null) {
			setChanged();
			notifyObservers(controlMessage);
		}
	}

	@Override
	public void update(Observable o, Object arg) {
		if(arg instanceof PollingMessage) {
			PollingMessage message = (PollingMessage) arg;
				stateChanged(message);
		} else if(arg instanceof DisconnectMessage) {
			// A disconnect goes through stateChanged, which stops the presentation for any type
			// other than PRESENTATION_POLLING.
			this.stateChanged(new GenericPollingMessage());
		}
	}
	
}
