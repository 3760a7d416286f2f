/*
 * Builds the application's Spring context in silent mode and drives it over TCP from a stub
 * control host, checking the CONTROL_STATUS frames the client sends back. Each test gets a fresh
 * control host on a free port, a plain-HTTP web stub, and a new context. The context reads the
 * silent-mode system properties, so they are set before it is built. Helpers parse every status
 * received so far, so checks can look at the latest status or at any earlier one.
 */
package com.quatatec.remotepollclient;

import static com.quatatec.remotepollclient.TestSupport.await;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.IpHostService;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.ControlMessage;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.JoinSession;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.MessageType;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.SetChannel;
import com.quatatec.remotepollclient.receiver.ReceiverManagerService;
import com.quatatec.remotepollclient.settings.SettingsService;
import com.quatatec.responsecardsdk.Device;
import com.quatatec.responsecardsdk.PresenterCardCommand;
import com.quatatec.responsecardsdk.receiver.Receiver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

import stubs.PresenterHost;
import stubs.WebPollingService;

/**
 * Silent mode: the Spring context the program builds with silentMode set, driven by a control host.
 */
class SilentServiceTest {

    private final ObjectMapper mapper = new ObjectMapper();
    private PresenterHost controlHost;
    private WebPollingService web;
    private ConfigurableApplicationContext context;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the OS pick a free port; the chosen port is then passed to the client
        // through silentPort.
        controlHost = new PresenterHost(0);
        web = new WebPollingService(0, null);
        System.setProperty("silentMode", "true");
        System.setProperty("silentPort", Integer.toString(controlHost.getPort()));
        context = SpringApplication.run(RemotePollClientApplication.class);
    }

    @AfterEach
    void stop() throws Exception {
        // The client closes before the stubs it talks to, so it does not react to the stubs going
        // away during teardown.
        context.close();
        web.stop();
        controlHost.close();
    }

    private List<JsonNode> statuses() {
        // Parses only CONTROL_STATUS frames, in the order received. The checked IOException is
        // wrapped so the parse can run inside the stream lambda.
        return controlHost.getReceived().stream().filter(frame -> frame.messageType().equals("CONTROL_STATUS"))
                .map(frame -> {
                    try {
                        return mapper.readTree(frame.json());
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }).collect(Collectors.toList());
    }

    private JsonNode lastStatus() {
        List<JsonNode> statuses = statuses();
        // Throws on an empty list, so callers first wait for at least one status.
        return statuses.get(statuses.size() - 1);
    }

    private void join(String sessionId) throws IOException {
        JoinSession join = new JoinSession();
        // The join URL points at the web stub over HTTP on its free port; the client is told which
        // session to join but not how to find it.
        join.setUrl("http://127.0.0.1:" + web.getPort() + "/");
        join.setSessionId(sessionId);
        controlHost.sendControl(join);
    }

    private void awaitError(String errorCode) throws InterruptedException {
        // Searches all statuses, not just the last, so an error that a later status has already
        // replaced still counts.
        await(errorCode, () -> statuses().stream().anyMatch(status -> status.path("errorCode").asText().equals(errorCode)));
    }

    @Test
    void theControlHostSetsChannelsJoinsSessionsAndHearsPresenterCards() throws Exception {
        // The default channel is set before any receiver appears, so the receiver added below
        // starts on channel 7.
        context.getBean(SettingsService.class).setDefaultChannel(0, 7);
        ReceiverManagerService receivers = context.getBean(ReceiverManagerService.class);
        await("first status", () -> controlHost.getReceived().stream().anyMatch(f -> f.messageType().equals("CONTROL_STATUS")));
        assertThat(lastStatus().path("errorCode").asText()).isEqualTo("NONE");

        Receiver receiver = new Receiver("SN1", "3.1");
        receivers.receiverAdded(receiver);
        await("status with the receiver", () -> lastStatus().path("receivers").size() == 1);
        assertThat(lastStatus().path("receivers").get(0).path("serialNumber").asText()).isEqualTo("SN1");
        assertThat(lastStatus().path("receivers").get(0).path("channel").asInt()).isEqualTo(7);

        // The count is taken before both SetChannel commands. Waiting for more than count plus one
        // needs a status for each command, which shows that an unknown serial number still
        // produces a status.
        int statusCount = statuses().size();
        SetChannel setChannel = new SetChannel();
        setChannel.setSerialNumber("SN1");
        setChannel.setChannel(22);
        controlHost.sendControl(setChannel);
        await("channel set", () -> receiver.getChannel() == 22);
        setChannel.setSerialNumber("unknown");
        controlHost.sendControl(setChannel);
        await("status for an unknown receiver", () -> statuses().size() > statusCount + 1);
        // The unknown serial number leaves SN1 on channel 22.
        assertThat(lastStatus().path("receivers").get(0).path("channel").asInt()).isEqualTo(22);

        web.startSession("s9");
        join("s9");
        await("status with the session", () -> lastStatus().path("sessionId").asText().equals("s9"));

        // A presenter card's START_STOP is passed to the control host as a COMMAND_START_STOP
        // frame.
        receivers.presenterCardCommandReceivedEvent(new Device("P1", null), PresenterCardCommand.START_STOP);
        await("presenter card command", () -> controlHost.getReceived().stream()
                .anyMatch(frame -> frame.messageType().equals("COMMAND_START_STOP")));

        // The session ending, joining a session that does not exist, and losing the server each
        // show up as their own error code: DISCONNECTED, JOIN_REJECTED and RECONNECTING.
        web.endSession();
        awaitError("DISCONNECTED");
        join("unknown");
        awaitError("JOIN_REJECTED");

        web.startSession("s10");
        join("s10");
        await("status with the new session", () -> lastStatus().path("sessionId").asText().equals("s10"));
        web.stop();
        awaitError("RECONNECTING");
    }

    @Test
    void aFailedWriteIsOutlivedAndTheControlHostsDisconnectEndsTheConnection() throws Exception {
        ReceiverManagerService receivers = context.getBean(ReceiverManagerService.class);
        IpHostService hostService = context.getBean(IpHostService.class);
        await("first status", () -> !statuses().isEmpty());
        // The live socket is kept so it can be put back after the failing stretch.
        Socket link = (Socket) ReflectionTestUtils.getField(hostService, "socket");
        // writes fail, as on a broken link
        ReflectionTestUtils.setField(hostService, "socket", new Socket());
        receivers.receiverAdded(new Receiver("SN1", "3.1"));
        // Gives the status write for SN1 time to hit the unconnected socket before the real one is
        // restored.
        Thread.sleep(500);
        ReflectionTestUtils.setField(hostService, "socket", link);
        receivers.receiverAdded(new Receiver("SN2", "3.1"));
        // A later status listing both receivers shows the service kept running after the failed
        // write and kept SN1 in its list.
        await("a later status", () -> lastStatus().path("receivers").size() == 2);

        Thread readThread = (Thread) ReflectionTestUtils.getField(hostService, "readThread");
        ControlMessage disconnect = new ControlMessage();
        disconnect.setMessageType(MessageType.DISCONNECT);
        controlHost.sendControl(disconnect);
        // A DISCONNECT from the control host must end the read thread; the join waits up to 10
        // seconds before the liveness check.
        readThread.join(10000);
        assertThat(readThread.isAlive()).isFalse();
    }
}
