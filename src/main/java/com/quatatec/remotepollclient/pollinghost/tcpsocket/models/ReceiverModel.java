package com.quatatec.remotepollclient.pollinghost.tcpsocket.models;

/**
 * One receiver in a ControlStatus: its serial number and channel.
 */
public class ReceiverModel {

    private String serialNumber;
    private int channel;

    public String getSerialNumber() { return serialNumber; }
    public void setSerialNumber(String serialNumber) { this.serialNumber = serialNumber; }
    public int getChannel() { return channel; }
    public void setChannel(int channel) { this.channel = channel; }
}
