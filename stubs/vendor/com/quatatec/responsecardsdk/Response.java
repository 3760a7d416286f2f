// Stand-in for the response-card SDK: the keys a response card sent.
package com.quatatec.responsecardsdk;

public class Response {
    private final Device device;
    private final String response;

    public Response(Device device, String response) {
        this.device = device;
        this.response = response;
    }

    public Device getDevice() {
        return device;
    }

    public String getResponse() {
        return response;
    }
}
