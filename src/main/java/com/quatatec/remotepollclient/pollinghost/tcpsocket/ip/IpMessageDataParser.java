package com.quatatec.remotepollclient.pollinghost.tcpsocket.ip;

import com.quatatec.remotepollclient.pollinghost.tcpsocket.ip.messages.TcpMessage;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Encapsulates the process of parsing raw data from an IP device into TcpMessage objects
 *
 */
public class IpMessageDataParser {

    /**
     * Buffer for messages that cross receiveBuffer boundaries
     */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream(8192);

    /**
     * Contains all of the messages that have been parsed from the raw stream data.
     * A single read from the stream could contain multiple messages.
     */
    private final ArrayList<TcpMessage> messages = new ArrayList<>();

    /**
     * Returns the count of messages held in the messages list
     *
     * @return the count of messages held in the messages list
     */
    public int messageCount() {
        return this.messages.size();
    }

    /**
     * Returns the list of messages held in this buffer
     *
     * @return the list of messages held in this buffer
     */
    public ArrayList<TcpMessage> getMessages() {
        // Returns the live list, not a copy. Later parsing adds to it, and clearMessages empties
        // the same list the caller holds.
        return this.messages;
    }

    /**
     * Clears the list of messages held in this buffer
     */
    public void clearMessages() {
        this.messages.clear();
    }

    /**
     * Processes a set of bytes and attempts to parse the bytes into one or more TcpMessages
     * @param rawBytes The bytes to process
     * @param count The number of bytes to process
     */
    public void processBytes(byte[] rawBytes, int count) {

        // don't process bad data
        if (count > rawBytes.length) {
            // A negative count also parses nothing, because neither the loop nor the final
            // buffering runs.
            return;
        }

        int stx = 0; // starting position of the current message
        int etx = -1; // ending position of the current message

        for (int i = 0; i < count; i++) {
            switch (rawBytes[i]) {
                // An STX in mid-stream drops any partial message buffered from earlier reads.
                case TcpMessage.STX:
                    // discard any partially buffered message
                    this.buffer.reset();
                    // this is the new starting index for our current message
                    stx = i;
                    break;
                case TcpMessage.ETX:
                    // store the index of the end of the current message
                    etx = i;
                    break;
            }

            // did we find the end of a message?
            if (etx > -1) {
                // process a buffer from the start of the message to the end
                // combining bytes from the buffer and the current receiveBuffer
                byte[] messageBytes = new byte[this.buffer.size() + (etx - stx) + 1];
                System.arraycopy(this.buffer.toByteArray(), 0, messageBytes, 0, this.buffer.size());
                System.arraycopy(rawBytes, stx, messageBytes, this.buffer.size(), etx - stx + 1);

                // parse the message and add it to the messages list
                TcpMessage message = TcpMessage.loadMessage(messageBytes);
                // Frames that loadMessage rejects are dropped without notice.
                if (message != null) {
                    this.messages.add(message);
                }

                // clear out the buffer
                this.buffer.reset();

                // next message starts here
                stx = etx + 1; // skip the ETX char
                etx = -1; // reset the etx
            }
        }

        // only cache the data if this is a valid index
        if (stx >= etx && stx < count) {
            // write the remainder of the receiveBuffer to the cache buffer
            this.buffer.write(rawBytes, stx, count-stx);
        }
    }
}
