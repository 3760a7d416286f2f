// Stand-in for the response-card SDK: what a presentation reports from the cards.
package com.quatatec.responsecardsdk.presentation;

import com.quatatec.responsecardsdk.Device;
import com.quatatec.responsecardsdk.Participant;
import com.quatatec.responsecardsdk.PresenterCardCommand;
import com.quatatec.responsecardsdk.Response;

public interface PresentationListener {
    void responseReceivedEvent(Response response);

    boolean isValidParticipantLogin(Device device, Participant participant);

    void participantMessageReceivedEvent(Device device, String messageText);

    void presenterCardCommandReceivedEvent(Device device, PresenterCardCommand presenterCardCommand);
}
