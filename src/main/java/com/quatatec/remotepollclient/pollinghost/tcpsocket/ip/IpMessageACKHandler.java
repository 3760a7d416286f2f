package com.quatatec.remotepollclient.pollinghost.tcpsocket.ip;

import com.quatatec.remotepollclient.pollinghost.tcpsocket.ip.messages.TcpMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * Used to keep track of messages which have not yet been acknowledged.
 *
 */
public class IpMessageACKHandler {

    /**
     * Default timeout for acknowledgement of a message
     */
    private static final long DEFAULT_ACK_TIMEOUT = 1000;

    /**
     * Keeps track of messages which have not yet been acknowledged
     */
    private final Map<Integer, TcpMessage> unacknowledgedMessages = new HashMap<>();

    /**
     * Used to throttle access to the unacknowledgedMessages
     */
    private final Semaphore ackLock = new Semaphore(1);

    /**
     * The amount of time to elapse after a message is sent and before it should be considered unacknowledged
     */
    private long timeout = DEFAULT_ACK_TIMEOUT;

    /**
     * Returns the count of unacknowledged messages
     * @return The count of unacknowledged messages
     */
    public int unacknowledgedMessageCount() {
        // The lock is waited for through interrupts, so each release matches an acquire.
        int result = 0;

        try {
            this.ackLock.acquireUninterruptibly();
            result = this.unacknowledgedMessages.size();
        } finally {
            this.ackLock.release();
        }

        return result;
    }

    /**
     * Sets the timeout for acknowledging a message
     * @param timeout The amount of time to elapse after a message is sent and before it should be considered unacknowledged
     */
    public void setTimeout(long timeout) {
        // Compared in milliseconds against the difference of two Date times in getExpiredMessages.
        // The default of 1000 is one second.
        this.timeout = timeout;
    }

    /**
     * Adds a message to the pending ack list
     * @param message The message to add
     */
    public void addUnacknowledgedMessage(TcpMessage message) {
        // no reason to track ack messages or messages without a packetId or send date
        if (message.getMessageType() != TcpMessage.ACK && message.getSendDate() != null && message.getPacketId() > 0) {
            try {
                this.ackLock.acquireUninterruptibly();
                // A second message with the same packetId replaces the earlier entry, so only the
                // latest one can expire.
                this.unacknowledgedMessages.put(message.getPacketId(), message);
            } finally {
                this.ackLock.release();
            }
        }
    }

    /**
     * Stops tracking a message that was added but could not be sent. Only this very message is
     * dropped, so an untracked ack, whose id is the peer's, leaves our own messages alone.
     * @param message The message to stop tracking
     */
    public void removeUnacknowledgedMessage(TcpMessage message) {
        try {
            this.ackLock.acquireUninterruptibly();
            this.unacknowledgedMessages.remove(message.getPacketId(), message);
        } finally {
            this.ackLock.release();
        }
    }

    /**
     * Acknowledges receipt of a specific packet id
     * @param packetId The packetId to acknowledge
     */
    public void acknowledgeMessage(Integer packetId) {
        try {
            this.ackLock.acquireUninterruptibly();
            // An id that is not pending leaves the map unchanged, including one already returned
            // by getExpiredMessages.
            this.unacknowledgedMessages.remove(packetId);
        } finally {
            this.ackLock.release();
        }
    }

    /**
     * Returns a list of all messages which have expired (i.e. have not been acknowledged within the set timeout)
     * @return A list of messages
     */
    public ArrayList<TcpMessage> getExpiredMessages() {
        ArrayList<TcpMessage> result = new ArrayList<>();

        try {
            // The time is taken before waiting for the lock, so time spent waiting is not counted.
            // Example: sent at 5000, now 6000, timeout 1000 gives age 1000, which is expired.
            Date currentDate = new Date();
            this.ackLock.acquireUninterruptibly();

            // Removal goes through the iterator so entries can be dropped during the walk without
            // a ConcurrentModificationException.
            Iterator<Map.Entry<Integer, TcpMessage>> i = this.unacknowledgedMessages.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<Integer, TcpMessage> entry = i.next();
                TcpMessage message = entry.getValue();

                // An entry whose send date was cleared after it was added never expires.
                if (message.getSendDate() != null) {
                    long messageAge = currentDate.getTime() - message.getSendDate().getTime();
                    if (messageAge >= this.timeout) {
                        result.add(message);
                        // Each expired message is removed as it is returned, so it is reported
                        // only once.
                        i.remove();
                    }
                }
            }
        } finally {
            this.ackLock.release();
        }

        return result;
    }
}
