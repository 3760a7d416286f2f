package com.quatatec.remotepollclient.pollinghost.tcpsocket.models;

/**
 * Control host command: join the web session with this id on the polling server at url.
 */
public class JoinSession extends ControlMessage {

    private String url;
    private String sessionId;

    public JoinSession() {
        this.setMessageType(MessageType.JOIN_SESSION);
    }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getSessionId() { return sessionId; }
    public void setSessionId(String sessionId) { this.sessionId = sessionId; }
}
