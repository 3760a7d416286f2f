// Stand-in for the response-card SDK (a device SDK that cannot be had here): a response card.
package com.quatatec.responsecardsdk;

public class Device {
    private final String id;
    private final String customId;

    public Device(String id, String customId) {
        this.id = id;
        this.customId = customId;
    }

    public String getId() {
        return id;
    }

    public String getCustomId() {
        return customId;
    }
}
