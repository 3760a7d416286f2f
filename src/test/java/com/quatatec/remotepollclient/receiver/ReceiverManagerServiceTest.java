/*
 * Exercises ReceiverManagerService by calling its receiver and response listener methods directly,
 * with PollingService and SettingsService as the shared Spring beans. The current card question is
 * read from the service's private presentation field. Before each test, channel slots 0 and 1 are
 * set to 12 and 30 and both services get a Recorder. After each test the client disconnects, every
 * receiver plugged in is removed and the Recorders are unregistered, so no receiver carries over.
 * Questions are opened by handing an OpenPollingMessage to PollingService.messageReceivedEvent.
 * Key presses go in through responseReceivedEvent and come out as ResponseModel events of
 * PollingService.
 */
package com.quatatec.remotepollclient.receiver;

import static com.quatatec.remotepollclient.TestSupport.await;
import static org.assertj.core.api.Assertions.assertThat;

import com.quatatec.remotepollclient.RemotePollClientApplication;
import com.quatatec.remotepollclient.TestSupport.Recorder;
import com.quatatec.remotepollclient.analytics.AnalyticsService;
import com.quatatec.remotepollclient.models.OpenPollingMessage;
import com.quatatec.remotepollclient.models.PollingType;
import com.quatatec.remotepollclient.models.QuestionModel;
import com.quatatec.remotepollclient.models.ResponseModel;
import com.quatatec.remotepollclient.polling.PollingService;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.ControlMessage;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.MessageType;
import com.quatatec.remotepollclient.settings.SettingsService;
import com.quatatec.responsecardsdk.Device;
import com.quatatec.responsecardsdk.PresenterCardCommand;
import com.quatatec.responsecardsdk.Response;
import com.quatatec.responsecardsdk.presentation.Presentation;
import com.quatatec.responsecardsdk.question.Essay;
import com.quatatec.responsecardsdk.question.MultipleChoiceType;
import com.quatatec.responsecardsdk.question.MultipleResponseMultipleChoice;
import com.quatatec.responsecardsdk.question.Numeric;
import com.quatatec.responsecardsdk.question.SingleResponseMultipleChoice;
import com.quatatec.responsecardsdk.receiver.Receiver;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.util.ReflectionTestUtils;

import stubs.PresenterHost;

/**
 * Receivers and card answers behind the SDK's licence: the test calls ReceiverManagerService's
 * listener methods as the SDK would, with stand-in receivers, devices and responses.
 */
@SpringBootTest(classes = RemotePollClientApplication.class)
class ReceiverManagerServiceTest {

    private final Recorder pollingEvents = new Recorder();
    private final Recorder receiverEvents = new Recorder();
    private final List<Receiver> attached = new ArrayList<>();
    /**
     * Rises by one per opened question. open(String) builds the question id from it before
     * open(QuestionModel) increments it, so the first opened question is "q1000" with message id
     * 1000.
     */
    private long messageId = 1000;
    /**
     * Gives each press a new card id (card1, card2, …), so the lookup by device id finds only that
     * press's answer.
     */
    private int device = 0;

    @Autowired
    private ReceiverManagerService receiverManagerService;

    @Autowired
    private PollingService pollingService;

    @Autowired
    private SettingsService settingsService;

    @Autowired
    private AnalyticsService analyticsService;

    @BeforeEach
    void observe() {
        // Slot 0 gets channel 12 and slot 1 gets 30; the first receiver plugged in takes 12 and
        // the second takes 30.
        settingsService.setDefaultChannel(0, 12);
        settingsService.setDefaultChannel(1, 30);
        pollingService.addObserver(pollingEvents);
        receiverManagerService.addObserver(receiverEvents);
    }

    @AfterEach
    void detach() {
        pollingService.disconnect();
        // Removes every receiver this test plugged in, so slot assignments start empty in the next
        // test.
        attached.forEach(receiverManagerService::receiverRemoved);
        pollingService.deleteObserver(pollingEvents);
        receiverManagerService.deleteObserver(receiverEvents);
    }

    private Receiver plugIn(String serialNumber) {
        Receiver receiver = new Receiver(serialNumber, "1.0");
        attached.add(receiver);
        receiverManagerService.receiverAdded(receiver);
        return receiver;
    }

    private Presentation presentation() {
        // Reads the private field by name, so renaming it breaks these tests only when they run.
        return (Presentation) ReflectionTestUtils.getField(receiverManagerService, "presentation");
    }

    /** Opens a question through PollingService, as a polling host would, and waits for the card question. */
    private void open(QuestionModel question) throws InterruptedException {
        Object before = presentation().getQuestion();
        OpenPollingMessage message = new OpenPollingMessage();
        message.setType(MessageType.PRESENTATION_POLLING);
        message.setId(messageId++);
        message.setQuestion(question);
        pollingService.messageReceivedEvent(message);
        // Compares by identity, so a new question of the same kind still ends the wait.
        await("question " + question.getQuestionText(), () -> presentation().getQuestion() != before);
    }

    private void open(String command) throws InterruptedException {
        open(PresenterHost.question(command, "q" + messageId));
    }

    /** Gives what a new card's key press becomes, or null when it is dropped. */
    private List<String> press(String keys) throws InterruptedException {
        String deviceId = "card" + ++device;
        int before = pollingService.getResponseCount();
        receiverManagerService.responseReceivedEvent(new Response(new Device(deviceId, "user" + device), keys));
        // The count is read right after the call, so a press counts as dropped when the count has
        // not risen by then; for accepted presses the ResponseModel event is then awaited.
        if (pollingService.getResponseCount() == before) {
            return null;
        }
        await("response of " + deviceId, () -> pollingEvents.of(ResponseModel.class).stream()
                .anyMatch(response -> response.getDeviceId().equals(deviceId)));
        return pollingEvents.of(ResponseModel.class).stream().filter(response -> response.getDeviceId().equals(deviceId))
                .findFirst().get().getResponses();
    }

    @Test
    void receiversGetTheirSlotChannelsAndCardAnswersReachPollingService() throws Exception {
        // An analytics connection started before the receivers are plugged in ends up counting
        // both of them.
        analyticsService.StartConnection_IP("room");
        Receiver first = plugIn("R1");
        Receiver second = plugIn("R2");
        assertThat(first.getChannel()).isEqualTo(12);
        assertThat(second.getChannel()).isEqualTo(30);
        assertThat(receiverManagerService.getChannels()).isEqualTo("12, 30");
        assertThat(analyticsService.currentConnection.getReceivers()).isEqualTo(2);
        analyticsService.EndConnection();

        // The hardware test connection opens a ten-choice ALPHA single-response question and
        // starts the presentation; key C is the third choice, so its answer is "3".
        pollingService.makeHardwareTestConnection();
        await("hardware test question", () -> presentation().getQuestion() != null);
        SingleResponseMultipleChoice question = (SingleResponseMultipleChoice) presentation().getQuestion();
        assertThat(question.getType()).isEqualTo(MultipleChoiceType.ALPHA);
        assertThat(question.getAnswerChoiceCount()).isEqualTo(10);
        assertThat(presentation().isStarted()).isTrue();

        receiverManagerService.responseReceivedEvent(new Response(new Device("D1", "alice"), "C"));
        await("answer", () -> !pollingEvents.of(ResponseModel.class).isEmpty());
        ResponseModel answer = pollingEvents.of(ResponseModel.class).get(0);
        assertThat(answer.getDeviceId()).isEqualTo("D1");
        assertThat(answer.getUserId()).isEqualTo("alice");
        assertThat(answer.getResponses()).containsExactly("3");

        pollingService.disconnect();
        // Disconnecting stops the card presentation.
        await("presentation stopped", () -> !presentation().isStarted());

        // Changing slot 1's channel both stores the default and retunes the receiver in that slot
        // from 30 to 55.
        receiverManagerService.setChannel(1, 55);
        assertThat(settingsService.getDefaultChannel(1)).isEqualTo(55);
        assertThat(second.getChannel()).isEqualTo(55);

        // With the first receiver gone, the second moves to slot 0 and takes its channel 12, so
        // the channel list is just "12".
        receiverManagerService.receiverRemoved(first);
        attached.remove(first);
        assertThat(second.getChannel()).isEqualTo(12);
        assertThat(receiverManagerService.getChannels()).isEqualTo("12");
    }

    @Test
    void keysBecomeTheTransmitValuesOfTheChosenAnswers() throws Exception {
        plugIn("R1");
        pollingService.makeHardwareTestConnection();
        await("hardware test question", () -> presentation().getQuestion() != null);

        // With letter keys the question is ALPHA: C picks the third choice, t3, and Z matches no
        // choice, so the press is dropped.
        open("mc 1 false Alpha | A=t1 | B=t2 | C=t3");
        assertThat(((SingleResponseMultipleChoice) presentation().getQuestion()).getType()).isEqualTo(MultipleChoiceType.ALPHA);
        assertThat(press("C")).containsExactly("t3");
        assertThat(press("Z")).isNull();

        // Ten choices keyed 1 to 10 make the question NUMERIC: key 0 picks the tenth choice, t10,
        // and a non-digit is dropped.
        open("mc 1 false Numeric | 1=t1 | 2=t2 | 3=t3 | 4=t4 | 5=t5 | 6=t6 | 7=t7 | 8=t8 | 9=t9 | 10=t10");
        assertThat(((SingleResponseMultipleChoice) presentation().getQuestion()).getType()).isEqualTo(MultipleChoiceType.NUMERIC);
        assertThat(press("3")).containsExactly("t3");
        assertThat(press("0")).containsExactly("t10");
        assertThat(press("x")).isNull();

        // Choices keyed from 0 make it NUMERIC_ZERO_BASED, so key 3 picks 3=t3, the fourth choice.
        open("mc 1 false Zero based | 0=t0 | 1=t1 | 2=t2 | 3=t3");
        assertThat(((SingleResponseMultipleChoice) presentation().getQuestion()).getType())
                .isEqualTo(MultipleChoiceType.NUMERIC_ZERO_BASED);
        assertThat(press("3")).containsExactly("t3");

        // "mc 2 true" opens a multiple-response question limited to two answers. "A,C,D" keeps
        // only the first two, t1 and t3, and unknown keys are skipped. A press of only unknown
        // keys gives an empty list rather than null.
        open("mc 2 true Multiple | A=t1 | B=t2 | C=t3 | D=t4");
        MultipleResponseMultipleChoice multiple = (MultipleResponseMultipleChoice) presentation().getQuestion();
        assertThat(multiple.getResponseCount()).isEqualTo(2);
        assertThat(press("A,C,D")).containsExactly("t1", "t3");
        assertThat(press("Z,B")).containsExactly("t2");
        assertThat(press("Z")).isEmpty();

        // Numeric and text questions pass the typed keys through unchanged.
        open("numeric How many?");
        assertThat(presentation().getQuestion()).isInstanceOf(Numeric.class);
        assertThat(press("42")).containsExactly("42");

        open("text Why?");
        assertThat(presentation().getQuestion()).isInstanceOf(Essay.class);
        assertThat(press("because")).containsExactly("because");
        QuestionModel unknown = PresenterHost.question("mc 1 false Unknown | A=t1", "u");
        unknown.setType(PollingType.UNKNOWN);
        OpenPollingMessage unsupported = new OpenPollingMessage();
        unsupported.setType(MessageType.PRESENTATION_POLLING);
        unsupported.setQuestion(unknown);
        // A question of type UNKNOWN, passed straight to stateChanged, leaves the previous Essay
        // question in place.
        receiverManagerService.stateChanged(unsupported);
        assertThat(presentation().getQuestion()).isInstanceOf(Essay.class);
    }

    @Test
    void presenterCardButtonsBecomeControlMessages() {
        // Presenter card buttons become control messages to the service's observers in press
        // order: FORWARD gives COMMAND_FORWARD and PROGRAMMABLE_3 gives COMMAND_OPTION_3.
        receiverManagerService.presenterCardCommandReceivedEvent(new Device("P1", null), PresenterCardCommand.FORWARD);
        receiverManagerService.presenterCardCommandReceivedEvent(new Device("P1", null), PresenterCardCommand.PROGRAMMABLE_3);
        assertThat(receiverEvents.of(ControlMessage.class)).extracting(ControlMessage::getMessageType)
                .containsExactly(MessageType.COMMAND_FORWARD, MessageType.COMMAND_OPTION_3);
    }
}
