package com.quatatec.remotepollclient.pollinghost.tcpsocket.models;

/**
 * Control host command: set the channel of the receiver with this serial number.
 */
public class SetChannel extends ControlMessage {

    private String serialNumber;
    private int channel;

    public SetChannel() {
        this.setMessageType(MessageType.SET_CHANNEL);
    }

    public String getSerialNumber() { return serialNumber; }
    public void setSerialNumber(String serialNumber) { this.serialNumber = serialNumber; }
    public int getChannel() { return channel; }
    public void setChannel(int channel) { this.channel = channel; }
}
