package com.quatatec.remotepollclient.pollinghost.tcpsocket.ip;

import static com.quatatec.remotepollclient.TestSupport.await;
import static org.assertj.core.api.Assertions.assertThat;

import com.quatatec.remotepollclient.models.OpenPollingMessage;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.ip.messages.TcpMessage;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.KeepAlive;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.MessageType;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Semaphore;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import stubs.PresenterHost;

/**
 * The framing of TcpMessage as IpMessageDataParser reads it, and IpMessageACKHandler's expiry.
 */
class TcpFramingTest {

    @Test
    void framesSplitAcrossReadsAndJoinedInOneReadAreParsed() throws Exception {
        OpenPollingMessage open = new OpenPollingMessage();
        open.setType(MessageType.PRESENTATION_POLLING);
        open.setId(12);
        open.setQuestion(PresenterHost.question("mc 2 true Pick two | A=1 x | B=2 y", "q9"));
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(TcpMessage.controlMessage(new KeepAlive(), 0x1a2b).getBytes());
        stream.write(TcpMessage.dataMessage(open, 7).getBytes());
        stream.write(TcpMessage.ackMessage(65535).getBytes());
        byte[] bytes = stream.toByteArray();

        IpMessageDataParser parser = new IpMessageDataParser();
        int[] cuts = {0, 3, 20, bytes.length - 4, bytes.length};
        for (int i = 0; i < cuts.length - 1; i++) {
            byte[] chunk = Arrays.copyOfRange(bytes, cuts[i], cuts[i + 1]);
            parser.processBytes(chunk, chunk.length);
        }

        assertThat(parser.messageCount()).isEqualTo(3);
        TcpMessage keepAlive = parser.getMessages().get(0);
        assertThat(keepAlive.getMessageType()).isEqualTo(TcpMessage.ENQ);
        assertThat(keepAlive.getPacketId()).isEqualTo(0x1a2b);
        assertThat(keepAlive.getControlMessage()).isInstanceOf(KeepAlive.class);
        OpenPollingMessage parsed = (OpenPollingMessage) parser.getMessages().get(1).getPollingMessage();
        assertThat(parsed.getId()).isEqualTo(12);
        assertThat(parsed.getQuestion().getResponseLimit()).isEqualTo(2);
        assertThat(parsed.getQuestion().TransmitValue(1)).isEqualTo("2");
        assertThat(parser.getMessages().get(2).getMessageType()).isEqualTo(TcpMessage.ACK);
        assertThat(parser.getMessages().get(2).getPacketId()).isEqualTo(65535);
    }

    @Test
    void aFrameWithABadPacketIdOrCutShortByANewStartIsDropped() {
        byte[] badId = "\u0002\u0005zz01{}\u0003".getBytes(StandardCharsets.US_ASCII);
        byte[] cutShort = Arrays.copyOf(TcpMessage.controlMessage(new KeepAlive(), 5).getBytes(), 8);
        byte[] good = TcpMessage.ackMessage(9).getBytes();

        IpMessageDataParser parser = new IpMessageDataParser();
        parser.processBytes(badId, badId.length);
        parser.processBytes(cutShort, cutShort.length);
        parser.processBytes(good, good.length);

        assertThat(parser.messageCount()).isEqualTo(1);
        assertThat(parser.getMessages().get(0).getPacketId()).isEqualTo(9);
    }

    @Test
    void aMessageUnacknowledgedForASecondExpiresOnce() {
        IpMessageACKHandler handler = new IpMessageACKHandler();
        TcpMessage overdue = TcpMessage.controlMessage(new KeepAlive(), 1);
        overdue.setSendDate(new Date(System.currentTimeMillis() - 1500));
        TcpMessage acknowledged = TcpMessage.controlMessage(new KeepAlive(), 2);
        acknowledged.setSendDate(overdue.getSendDate());
        TcpMessage recent = TcpMessage.controlMessage(new KeepAlive(), 3);
        recent.setSendDate(new Date());
        TcpMessage ack = TcpMessage.ackMessage(4);
        ack.setSendDate(overdue.getSendDate());

        for (TcpMessage message : new TcpMessage[] {overdue, acknowledged, recent, ack}) {
            handler.addUnacknowledgedMessage(message);
        }
        handler.acknowledgeMessage(2);

        assertThat(handler.getExpiredMessages()).containsExactly(overdue);
        assertThat(handler.getExpiredMessages()).isEmpty();
        assertThat(handler.unacknowledgedMessageCount()).isEqualTo(1);
    }

    @Test
    void aSendThreadInterruptedWhileWaitingForTheLockStillTracksItsMessage() throws Exception {
        IpMessageACKHandler handler = new IpMessageACKHandler();
        Semaphore lock = (Semaphore) ReflectionTestUtils.getField(handler, "ackLock");
        TcpMessage message = TcpMessage.controlMessage(new KeepAlive(), 5);
        message.setSendDate(new Date());
        lock.acquire();
        Thread sendThread = new Thread(() -> handler.addUnacknowledgedMessage(message));
        sendThread.start();
        await("the send thread waits for the lock", lock::hasQueuedThreads);
        // as killConnection interrupts the send thread
        sendThread.interrupt();
        Thread.sleep(200);
        assertThat(lock.availablePermits()).isZero();

        lock.release();
        sendThread.join(5000);
        assertThat(handler.unacknowledgedMessageCount()).isEqualTo(1);
    }
}
