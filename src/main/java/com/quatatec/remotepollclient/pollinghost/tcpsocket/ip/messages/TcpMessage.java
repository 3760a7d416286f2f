package com.quatatec.remotepollclient.pollinghost.tcpsocket.ip.messages;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.ControlMessage;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.PollingMessage;
import com.quatatec.remotepollclient.utility.RPJsonUtils;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;

/**
 * Encapsulates the data used for a TCP message and provides methods to assist
 * with converting generic byte buffers into specific messages.
 *
 */
public class TcpMessage {

    /**
     * STX demarcates the start of a data message
     */
    public static final byte STX = 0x02;

    /**
     * ETX demarcates the end of a data message
     */
    public static final byte ETX = 0x03;

    /**
     * NUL message type
     */
    public static final byte NUL = 0x00;

    /**
     * ENQ is used to indicate exchanges of control information
     */
    public static final byte ENQ = 0x05;

    /**
     * ACK denotes that data has been successfully delivered.
     */
    public static final byte ACK = 0x06;

    private byte messageType;
    /**
     * Defaults to 0, which IpMessageACKHandler never tracks because it needs an id above 0.
     */
    private Integer packetId = 0;
    private ControlMessage controlMessage;
    private PollingMessage pollingMessage;
    /**
     * Not part of the wire format. loadMessage never sets it.
     */
    private Date sendDate;

    /**
     * Loads a message from a byte buffer
     * @param messageData The byte buffer to evaluate
     * @return The parsed message, or null if the data is invalid
     */
    public static TcpMessage loadMessage(byte[] messageData) {
        // Frame layout: STX, type byte, four ASCII hex digits of packet id, optional JSON payload,
        // ETX. The first and last bytes are not checked here.
        TcpMessage result = new TcpMessage();

        try {
            // make sure this is a valid message
            if (messageData.length > 6) {

                // byte 1 is always the message type
                result.setMessageType(messageData[1]);

                // packet id is positions 2-5
                String packetIdString = new String(Arrays.copyOfRange(messageData, 2, 6), "UTF-8");
                // The digits are parsed as hexadecimal, so "00ff" gives 255. A non-hex digit
                // throws, and the whole frame then yields null.
                result.packetId = Integer.valueOf(packetIdString, 16);

                // any bytes after position 6-(length-1) are payload data
                if (messageData.length > 7) {
                    // Leaves out the final ETX byte. Example: a 10-byte frame has its payload at
                    // bytes 6 to 8.
                    String json = new String(Arrays.copyOfRange(messageData, 6, messageData.length-1), "UTF-8");

                    // if the message type is NUL this is a polling message
                    if (result.messageType == TcpMessage.NUL) {
                        // Type 0 (NUL) means polling data. Every other type, ACK included, is
                        // parsed as a control message. A payload that fails to parse leaves that
                        // field null but still returns the TcpMessage.
                        result.pollingMessage = PollingMessage.loadMessage(json);
                    } else {
                        // some other message type - parse into a control message
                        result.controlMessage = ControlMessage.loadMessage(json);
                    }
                }
            }
            else {
                result = null;
            }

        } catch (Exception e) {
            // Any failure, such as bad hex or a bad encoding, turns the whole frame into null.
            result = null;
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Builds a message used for data (i.e. polling messages)
     * @param message The data to be sent as part of this message
     * @param packetId The sequential packet id of this message
     * @return A new TCPMessage
     */
    public static TcpMessage dataMessage(PollingMessage message, Integer packetId) {
        TcpMessage result = new TcpMessage();
        // NUL is the polling type that loadMessage and getBytes check for.
        result.setMessageType(TcpMessage.NUL);
        result.setPollingMessage(message);
        result.setPacketId(packetId);
        return result;
    }

    /**
     * Builds a message used for control data (i.e. setChannel message)
     * @param message The data to be sent as part of this message
     * @param packetId The sequential packet id of this message
     * @return A new TCPMessage
     */
    public static TcpMessage controlMessage(ControlMessage message, Integer packetId) {
        return buildWrapperMessage(TcpMessage.ENQ, message, packetId);
    }

    /**
     * Builds a message used for ACK data
     * @param packetId The sequential packet id of this message
     * @return A new TcpMessage
     */
    public static TcpMessage ackMessage(Integer packetId) {
        // Has no payload, so getBytes emits the minimum 7-byte frame.
        return buildWrapperMessage(TcpMessage.ACK, null, packetId);
    }

    /**
     * Builds a new TcpMessage wrapper for a ControlMessage
     * @param messageType The type of the wrapper message
     * @param message The data to be sent as part of this message
     * @param packetId The sequential packet id of this message
     * @return A new TCPMessage
     */
    private static TcpMessage buildWrapperMessage(byte messageType, ControlMessage message, Integer packetId) {
        TcpMessage result = new TcpMessage();
        result.setMessageType(messageType);
        result.setControlMessage(message);
        result.setPacketId(packetId);
        return result;
    }

    /**
     * Returns a value indicating the type of message
     * @return A byte telling us what type of message this is
     */
    public byte getMessageType() {
        return this.messageType;
    }

    /**
     * Sets the byte indicating the type of message
     * @param messageType The type of message
     */
    public void setMessageType(byte messageType) {
        this.messageType = messageType;
    }

    /**
     * Gets the packetId - sometimes referred to as a sequence id
     * @return The packetId
     */
    public Integer getPacketId() {
        return this.packetId;
    }

    /**
     * Sets the packetId
     * @param packetId The packetId to set
     */
    public void setPacketId(Integer packetId) {
        this.packetId = packetId;
    }

    /**
     * Returns the ControlMessage data for this TcpMessage
     * @return  The ControlMessage data
     */
    public ControlMessage getControlMessage() {
        return this.controlMessage;
    }

    /**
     * Sets the controlMessage
     * @param controlMessage The controlMessage to set
     */
    public void setControlMessage(ControlMessage controlMessage) {
        this.controlMessage = controlMessage;
    }

    /**
     * Returns the PollingMessage data for this TcpMessage
     * @return The PollingMessage data
     */
    public PollingMessage getPollingMessage() {
        return pollingMessage;
    }

    /**
     * Sets the PollingMessage
     * @param message The PollingMessage to set
     */
    public void setPollingMessage(PollingMessage message) {
        pollingMessage = message;
    }

    /**
     * Returns the date the message was sent
     * @return The date the message was sent
     */
    public Date getSendDate() {
        return this.sendDate;
    }

    /**
     * Sets the date the message was sent
     * @param sendDate The date the message was sent
     */
    public void setSendDate(Date sendDate) {
        this.sendDate = sendDate;
    }

    /**
     * Converts this TcpMessage into a raw bytes
     * @return The bytes representing the TCP Message
     */
    public byte[] getBytes() {
        byte[] messageData = null;
        int messageDataLength = 0;

        // Only ENQ frames carry a control payload. Other types holding a ControlMessage are sent
        // without one. If JSON conversion fails, an empty frame is still built.
        if (this.messageType == TcpMessage.ENQ && this.controlMessage != null) {
            try {
                String json = RPJsonUtils.convertToJson(this.controlMessage);
                messageData = json.getBytes(Charset.forName("UTF-8"));
                messageDataLength = messageData.length;
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }
        else if (this.messageType == TcpMessage.NUL && this.pollingMessage != null) {
            try {
                String json = RPJsonUtils.convertToJson(this.pollingMessage);
                messageData = json.getBytes(Charset.forName("UTF-8"));
                messageDataLength = messageData.length;
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }

        // STX <type> <packetId> <data> ETX
        //  1     1       4        x     1
        byte[] result = new byte[messageDataLength + 7];

        // start of message
        result[0] = TcpMessage.STX;
        // messageType is 1 byte
        result[1] = this.messageType;

        // packet id is 4 bytes but since we're sending an integer we're going to have to translate the integer into a hex string and then copy that string
        byte[] seqBytes = String.format("%04x", packetId).getBytes();
        System.arraycopy(seqBytes, 0, result, 2, 4);

        // copy the message bytes into the result byte array
        if (messageData != null) {
            System.arraycopy(messageData, 0, result, 6, messageDataLength);
        }

        // set the last byte of the message to be the ETX
        result[result.length-1] = TcpMessage.ETX;

        return result;
    }
}
