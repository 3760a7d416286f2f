/*
 * Simulates a polling host locally, with no network: construction publishes a fixed presentation
 * poll as the current state, which PollingHost hands to any listener set afterwards, and
 * disconnect swaps that state for a closed-polling message and tells the listener. Status and
 * outgoing messages are accepted but produce nothing.
 */
package com.quatatec.remotepollclient.pollinghost;

import com.quatatec.remotepollclient.hardwaretest.ResponseData;
import com.quatatec.remotepollclient.interfaces.PollingHostEventListener;
import com.quatatec.remotepollclient.models.AnswerModel;
import com.quatatec.remotepollclient.models.GenericPollingMessage;
import com.quatatec.remotepollclient.models.OpenPollingMessage;
import com.quatatec.remotepollclient.models.PollingType;
import com.quatatec.remotepollclient.models.QuestionModel;
import com.quatatec.remotepollclient.polling.PollingService;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.MessageType;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.PollingMessage;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class HardwareTestPollingHost extends PollingHost {

    ObservableList<ResponseData> responses = FXCollections.observableArrayList();
    /**
     * Shared by all instances and never reset, so each new host takes the next id: the first gets
     * 30000, the second 30001.
     */
    static long pollingPacketId = 30000;
    
    public HardwareTestPollingHost() {
    	OpenPollingMessage startMessage = new OpenPollingMessage();
    	startMessage.setType(MessageType.PRESENTATION_POLLING);
    	startMessage.setQuestion(new QuestionModel());
    	startMessage.getQuestion().setType(PollingType.MULTIPLE_CHOICE);
    	startMessage.getQuestion().setResponseLimit(1);
    	List<AnswerModel> answerModels = new ArrayList<AnswerModel>();
    	// Builds ten answers; for index 3 the text is "3" and the transmit value "4", and every
    	// answer displays "A".
    	for (int index = 0; index < 10; index++) {
			AnswerModel answer = new AnswerModel();
			answer.setText(Integer.toString(index));
			answer.setDisplayValue("A");
			answer.setTransmitValue(Integer.toString(index + 1));
			answerModels.add(answer);
		}
    	startMessage.getQuestion().setAnswers(answerModels);
    	startMessage.setId(HardwareTestPollingHost.pollingPacketId);
    	HardwareTestPollingHost.pollingPacketId++;
    	// Stored before any listener exists, so setPollingHostEventListener delivers this poll the
    	// moment a listener is set.
    	this.currentState = startMessage;
    }

    /**
     * Clears the collected responses.
     *
     * @return always true
     */
    public boolean Connect() {
        responses.clear(); // Clear out the observable list
        return true;
    }

    @Override
    public void disconnect() {
    	GenericPollingMessage emptyStateMessage = new GenericPollingMessage();
    	emptyStateMessage.setMessage("POLLING_CLOSED");
    	this.currentState = emptyStateMessage;
		// The listener is notified only if one is currently set; the closed state is still kept
		// for a listener set later.
		PollingHostEventListener eventListener = this.getPollingHostEventListener();
		if (eventListener != null) {
			eventListener.disconnectEvent();
		}
    }

    @Override
    public void sendStatus(PollingService pollingService) {
    }

    @Override
    public void sendMessage(PollingMessage message) {
        switch (message.getType()) {
        default:
            break;
        }
    }
}
