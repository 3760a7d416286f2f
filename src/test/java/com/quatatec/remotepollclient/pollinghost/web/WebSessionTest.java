/*
 * Drives PollingService's web connections against a WebPollingService on a free local port that
 * has session "s1" running. The tests check observer events, the answers and participant count the
 * service records, and the defaults stored in SettingsService. A Recorder is registered before
 * each test. After each test the client disconnects, the Recorder is removed and the service
 * stops.
 */
package com.quatatec.remotepollclient.pollinghost.web;

import static com.quatatec.remotepollclient.TestSupport.await;
import static com.quatatec.remotepollclient.TestSupport.response;
import static org.assertj.core.api.Assertions.assertThat;

import com.quatatec.remotepollclient.RemotePollClientApplication;
import com.quatatec.remotepollclient.TestSupport.Recorder;
import com.quatatec.remotepollclient.api.RemotePollApi;
import com.quatatec.remotepollclient.api.models.RemotePollJoinRequest;
import com.quatatec.remotepollclient.models.ConnectSuccessMessage;
import com.quatatec.remotepollclient.models.ConnectionFailedMessage;
import com.quatatec.remotepollclient.models.DisconnectMessage;
import com.quatatec.remotepollclient.models.OpenPollingMessage;
import com.quatatec.remotepollclient.models.PollingHostType;
import com.quatatec.remotepollclient.polling.PollingService;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.MessageType;
import com.quatatec.remotepollclient.settings.SettingsService;

import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import stubs.WebPollingService;

/**
 * Web sessions through PollingService as Spring builds it, against the web polling service.
 */
@SpringBootTest(classes = RemotePollClientApplication.class)
class WebSessionTest {

    private final Recorder events = new Recorder();
    private WebPollingService service;
    private String url;

    @Autowired
    private PollingService pollingService;

    @Autowired
    private SettingsService settingsService;

    @BeforeEach
    void startService() throws Exception {
        service = new WebPollingService(0, null);
        // The URL is built from the port the service actually bound, ending in a slash.
        url = "http://127.0.0.1:" + service.getPort() + "/";
        // Only "s1" is started, so any other session id, such as "nope", is unknown to the
        // service.
        service.startSession("s1");
        pollingService.addObserver(events);
    }

    @AfterEach
    void stopService() throws Exception {
        pollingService.disconnect();
        pollingService.deleteObserver(events);
        service.stop();
    }

    private boolean isOpen(String questionId) {
        return pollingService.getCurrentState().getType() == MessageType.PRESENTATION_POLLING
                && questionId.equals(((OpenPollingMessage) pollingService.getCurrentState()).getQuestion().getId());
    }

    @Test
    void aParticipantRecoversTheOpenQuestionGetsLiveOnesAndAnswersThem() throws Exception {
        // The question is opened before the client joins, so the test checks that joining picks up
        // a question already open, not only later ones.
        String recovered = service.openQuestion("mc 1 false Capital? | A=1 Paris | B=2 Rome");

        pollingService.makeWebConnection(url, "s1", "Lab");
        await("connected", () -> !events.of(ConnectSuccessMessage.class).isEmpty());
        ConnectSuccessMessage connected = events.of(ConnectSuccessMessage.class).get(0);
        // A web join reports type WEB with the session id as its extra info, and stores that id as
        // the default session.
        assertThat(connected.getPollingHostType()).isEqualTo(PollingHostType.WEB);
        assertThat(connected.getAdditionalInfo()).isEqualTo("s1");
        assertThat(settingsService.getDefaultSessionId()).isEqualTo("s1");
        await("recovered question", () -> isOpen(recovered));

        // "2" is the transmit value of B=2 Rome; the service records it under the recovered
        // question's id.
        pollingService.addResponse(response("D1", "2"));
        await("answer submitted", () -> !service.getResponses(recovered).isEmpty());
        assertThat(service.getResponses(recovered).get(0).getResponses()).containsExactly("2");

        service.closePoll();
        // Closing the poll moves the state to POLLING_CLOSED before the next question, opened live
        // after the join, arrives.
        await("poll closed", () -> pollingService.getCurrentState().getType() == MessageType.POLLING_CLOSED);
        String live = service.openQuestion("numeric How many?");
        await("live question", () -> isOpen(live));

        pollingService.disconnect();
        // Disconnecting leaves the session, so the service's participant count drops back to 0.
        await("left the session", () -> service.getParticipantCount() == 0);
    }

    @Test
    void anUnknownSessionFailsToJoin() throws Exception {
        pollingService.makeWebConnection(url, "nope", "Lab");
        await("failure", () -> !events.of(ConnectionFailedMessage.class).isEmpty());
        ConnectionFailedMessage failed = events.of(ConnectionFailedMessage.class).get(0);
        assertThat(failed.getPollingHostType()).isEqualTo(PollingHostType.WEB);
        assertThat(failed.getReason()).isEqualTo(ConnectionFailedMessage.DisconnectReason.UNKNOWN);
        // For an unknown session a DisconnectMessage is observed before the
        // ConnectionFailedMessage with reason UNKNOWN; comparing their indexes in the Recorder
        // checks that order.
        assertThat(events.args.indexOf(events.of(DisconnectMessage.class).get(0))).isLessThan(events.args.indexOf(failed));
        assertThat(pollingService.isConnected()).isFalse();
    }

    @Test
    void anAlreadyJoinedParticipantStillConnects() throws Exception {
        RemotePollJoinRequest request = new RemotePollJoinRequest();
        // Joins in advance with the app's own id as location, which must parse as a UUID. The
        // later connect must still succeed, and the participant count stays 1, so the same
        // location is not counted twice.
        request.setLocationId(UUID.fromString(settingsService.getAppId()));
        new RemotePollApi(url).joinSession("s1", request);

        pollingService.makeWebConnection(url, "s1", "Lab");
        await("connected", pollingService::isConnected);
        assertThat(service.getParticipantCount()).isEqualTo(1);
    }

    @Test
    void theEndOfTheSessionDisconnects() throws Exception {
        pollingService.makeWebConnection(url, "s1", "Lab");
        await("connected", pollingService::isConnected);
        // Ending the session on the service side makes the client observe a DisconnectMessage and
        // report itself not connected.
        service.endSession();
        await("disconnected", () -> !events.of(DisconnectMessage.class).isEmpty());
        assertThat(pollingService.isConnected()).isFalse();
    }
}
