/*
 * Drives PollingService, as the Spring context wires it, against a PresenterHost listening on a
 * free local port, and checks both the frames the host records and the events PollingService
 * passes to its observers. Before each test a fresh host is started and the Recorder is
 * registered. After each test the client disconnects, the Recorder is removed and the host is
 * closed, while PollingService and SettingsService stay the shared Spring beans. Frames are picked
 * by their message type name and their JSON is read with Jackson. Connecting, sending and
 * receiving happen off the test thread, so every check on them goes through TestSupport.await.
 */
package com.quatatec.remotepollclient.polling;

import static com.quatatec.remotepollclient.TestSupport.await;
import static com.quatatec.remotepollclient.TestSupport.response;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quatatec.remotepollclient.RemotePollClientApplication;
import com.quatatec.remotepollclient.TestSupport.Recorder;
import com.quatatec.remotepollclient.models.ConnectSuccessMessage;
import com.quatatec.remotepollclient.models.ConnectionFailedMessage;
import com.quatatec.remotepollclient.models.DisconnectMessage;
import com.quatatec.remotepollclient.models.OpenPollingMessage;
import com.quatatec.remotepollclient.models.PollingHostType;
import com.quatatec.remotepollclient.models.ReconnectMessage;
import com.quatatec.remotepollclient.models.ResponseModel;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.ControlMessage;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.MessageType;
import com.quatatec.remotepollclient.settings.SettingsService;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.util.ReflectionTestUtils;

import stubs.PresenterHost;
import stubs.PresenterHost.Frame;

/**
 * Direct connect to a presenter's TCP host, through PollingService as Spring builds it.
 */
@SpringBootTest(classes = RemotePollClientApplication.class)
class DirectConnectTest {

    /**
     * Only turns recorded frame JSON into trees; path returns a missing node instead of null, so
     * an absent field reads as empty text or 0 rather than throwing.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    private final Recorder events = new Recorder();
    private PresenterHost host;

    @Autowired
    private PollingService pollingService;

    @Autowired
    private SettingsService settingsService;

    @BeforeEach
    void startHost() throws IOException {
        // Port 0 lets the system pick a free port, read back through host.getPort(), so no test
        // depends on a fixed port.
        host = new PresenterHost(0);
        // Registered before any connect, so the first ConnectSuccessMessage cannot be missed.
        pollingService.addObserver(events);
    }

    @AfterEach
    void stopHost() throws IOException {
        // Disconnecting before the host closes ends the session from the client side; closing the
        // host first would look to the client like a dropped link, which aDroppedLinkIsReconnected
        // shows starts a reconnect.
        pollingService.disconnect();
        pollingService.deleteObserver(events);
        host.close();
    }

    private void connect() throws InterruptedException {
        // "Room 7" is the description the client sends in its CONNECTION_REQUEST. The wait needs
        // both the connected flag and the recorded event, so later assertions never read an event
        // list that is still empty.
        pollingService.makeTcpSocketConnection("127.0.0.1", host.getPort(), "Room 7");
        await("connected", () -> pollingService.isConnected() && !events.of(ConnectSuccessMessage.class).isEmpty());
    }

    /**
     * Filters the host's frames by type name, keeping arrival order; each call takes a fresh
     * snapshot, which is why the awaits call it again on every poll.
     */
    private List<Frame> frames(String messageType) {
        return host.getReceived().stream().filter(frame -> frame.messageType().equals(messageType))
                .collect(Collectors.toList());
    }

    private JsonNode json(Frame frame) throws IOException {
        return mapper.readTree(frame.json());
    }

    private void awaitOpen(String questionId) throws InterruptedException {
        // && stops at the first false, so the cast runs only once the state is
        // PRESENTATION_POLLING; matching the id keeps an earlier open question from ending the
        // wait.
        await("question " + questionId, () -> pollingService.getCurrentState().getType() == MessageType.PRESENTATION_POLLING
                && questionId.equals(((OpenPollingMessage) pollingService.getCurrentState()).getQuestion().getId()));
    }

    @Test
    void answersGoBackToThePresenterUntilItDisconnects() throws Exception {
        connect();
        assertThat(json(frames("CONNECTION_REQUEST").get(0)).path("description").asText()).isEqualTo("Room 7");
        ConnectSuccessMessage connected = events.of(ConnectSuccessMessage.class).get(0);
        assertThat(connected.getServer()).isEqualTo("127.0.0.1");
        assertThat(connected.getAdditionalInfo()).isEqualTo(Integer.toString(host.getPort()));
        // A successful connect stores server, port and description as defaults;
        // aRefusedConnectionFails checks that a failed one leaves the port alone.
        assertThat(settingsService.getDefaultDomain()).isEqualTo("127.0.0.1");
        assertThat(settingsService.getDefaultPort()).isEqualTo(host.getPort());
        assertThat(settingsService.getDefaultDescription()).isEqualTo("Room 7");

        String questionId = host.openQuestion("mc 1 false Capital of France? | A=1 Paris | B=2 Rome");
        awaitOpen(questionId);
        // "1" is the transmit value of choice A=1 Paris, so it is sent in a SUBMIT_DATA frame
        // holding the question id and the answer under bundledResponses.
        pollingService.addResponse(response("D1", "1"));

        await("answers", () -> !frames("SUBMIT_DATA").isEmpty());
        JsonNode data = json(frames("SUBMIT_DATA").get(0)).path("responseData");
        assertThat(data.path("questionId").asText()).isEqualTo(questionId);
        assertThat(data.path("bundledResponses").get(0).path("deviceId").asText()).isEqualTo("D1");
        // Waits until the last STATUS frame comes after the first SUBMIT_DATA frame, so the
        // responseCount read next already counts the one answer.
        await("status after the answers", () -> host.getReceived().indexOf(frames("STATUS").get(frames("STATUS").size() - 1))
                > host.getReceived().indexOf(frames("SUBMIT_DATA").get(0)));
        assertThat(json(frames("STATUS").get(frames("STATUS").size() - 1)).path("responseCount").asInt()).isEqualTo(1);

        host.closePoll();
        await("queue clear", () -> !frames("QUEUE_CLEAR").isEmpty());
        // This question is closed at once, so the current state may already have moved on; the
        // test looks for its OpenPollingMessage among the observed events instead.
        String nextId = host.openQuestion("numeric Guess a number");
        host.closePoll();
        await("the question closed at once still reaches the observers", () -> events.of(OpenPollingMessage.class)
                .stream().anyMatch(open -> open.getQuestion().getId().equals(nextId)));
        await("the client acknowledges the presenter's frames", () -> !frames("ACK").isEmpty());
        await("keep alive", () -> !frames("KEEP_ALIVE").isEmpty());

        ControlMessage disconnect = new ControlMessage();
        disconnect.setMessageType(MessageType.DISCONNECT);
        // A DISCONNECT control message from the host ends the session: observers get a
        // DisconnectMessage and isConnected turns false.
        host.sendControl(disconnect);
        await("disconnected", () -> !events.of(DisconnectMessage.class).isEmpty());
        assertThat(pollingService.isConnected()).isFalse();
    }

    @Test
    void answersLeftWhenThePollClosesAreSentInBatchesThenTheQueueIsCleared() throws Exception {
        connect();
        // "early" is added before any question is open and "late" after QUEUE_CLEAR; the loop
        // below checks that neither appears in any batch.
        pollingService.addResponse(response("early", "1"));
        String questionId = host.openQuestion("mc 1 false Q? | A=1 yes | B=2 no");
        awaitOpen(questionId);
        for (int i = 0; i < 1000; i++) {
            pollingService.addResponse(response("D" + i, "1"));
        }
        // 1000 answers with at most 400 per SUBMIT_DATA frame take at least three batches, all
        // carrying the same question id.
        host.closePoll();

        await("queue clear", () -> !frames("QUEUE_CLEAR").isEmpty());
        pollingService.addResponse(response("late", "2"));
        // The check on "late" is that nothing is sent, which cannot be awaited, so the test just
        // gives it 600 ms.
        Thread.sleep(600);

        List<Frame> batches = frames("SUBMIT_DATA");
        int total = 0;
        for (Frame batch : batches) {
            JsonNode data = json(batch).path("responseData");
            assertThat(data.path("questionId").asText()).isEqualTo(questionId);
            assertThat(data.path("bundledResponses").size()).isLessThanOrEqualTo(400);
            assertThat(batch.json()).doesNotContain("\"early\"", "\"late\"");
            total += data.path("bundledResponses").size();
        }
        assertThat(total).isEqualTo(1000);
        // Filtering on ids starting with "D" leaves out "early" and "late", so exactly the 1000
        // loop answers are counted.
        await("every answer observed", () -> events.of(ResponseModel.class).stream()
                .filter(answer -> answer.getDeviceId().startsWith("D")).count() == 1000);
        assertThat(frames("QUEUE_CLEAR")).hasSize(1);
        // QUEUE_CLEAR comes once, and only after the last batch.
        assertThat(host.getReceived().indexOf(frames("QUEUE_CLEAR").get(0)))
                .isGreaterThan(host.getReceived().indexOf(batches.get(batches.size() - 1)));
    }

    @Test
    void aDroppedLinkIsReconnected() throws Exception {
        connect();
        // The host closes its side of the link; the client reports a ReconnectMessage and then a
        // second ConnectSuccessMessage.
        host.dropClient();
        await("reconnecting", () -> !events.of(ReconnectMessage.class).isEmpty());
        await("connected again", () -> events.of(ConnectSuccessMessage.class).size() > 1 && pollingService.isConnected());
        // After 6 s the link must still be up with only two CONNECTION_REQUEST frames, so the
        // client has not kept reconnecting.
        Thread.sleep(6000);
        assertThat(frames("CONNECTION_REQUEST")).hasSize(2);
        assertThat(pollingService.isConnected()).isTrue();
    }

    @Test
    void anAnswerWhoseWriteFailsIsSentAgainAfterReconnecting() throws Exception {
        connect();
        String questionId = host.openQuestion("mc 1 false Q? | A=1 yes | B=2 no");
        awaitOpen(questionId);
        // Reads the private fields pollingHost and socket by name, so renaming either breaks this
        // test only when it runs.
        Object tcpHost = ReflectionTestUtils.getField(pollingService, "pollingHost");
        Socket link = (Socket) ReflectionTestUtils.getField(tcpHost, "socket");
        // writes now fail, as on a broken link, while the read thread still waits on the link
        ReflectionTestUtils.setField(tcpHost, "socket", new Socket());
        pollingService.addResponse(response("D1", "1"));
        Thread.sleep(1000);
        // Closing the original link a second after the failed write lets the read side notice the
        // drop and reconnect. The answer must then arrive on the new link, after exactly two
        // connection requests.
        link.close();

        await("the answer, after reconnecting", () -> !frames("SUBMIT_DATA").isEmpty());
        assertThat(frames("CONNECTION_REQUEST")).hasSize(2);
    }

    @Test
    void aRefusedConnectionFails() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket at once yields a port with no listener, so the
        // connect is refused; the failure comes as a ConnectionFailedMessage of type IP, and the
        // port is not stored as the default.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        pollingService.makeTcpSocketConnection("127.0.0.1", closedPort, "nowhere");
        await("failure", () -> !events.of(ConnectionFailedMessage.class).isEmpty());
        assertThat(events.of(ConnectionFailedMessage.class).get(0).getPollingHostType()).isEqualTo(PollingHostType.IP);
        assertThat(settingsService.getDefaultPort()).isNotEqualTo(closedPort);
    }
}
