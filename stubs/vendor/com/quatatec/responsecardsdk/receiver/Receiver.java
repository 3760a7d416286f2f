// Stand-in for the response-card SDK: a receiver plugged into the computer.
package com.quatatec.responsecardsdk.receiver;

public class Receiver {
    private final String id;
    private final String firmwareVersion;
    private int channel;

    public Receiver(String id, String firmwareVersion) {
        this.id = id;
        this.firmwareVersion = firmwareVersion;
    }

    public String getId() {
        return id;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }
}
