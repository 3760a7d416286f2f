package com.quatatec.remotepollclient.pollinghost.tcpsocket.models;

/**
 * Status message carrying the total number of responses seen so far and
 * the number of responses still waiting in the queue.
 */
public class Status extends ControlMessage {

    /**
     * Both counts start at 0. ControlMessage.loadMessage has no case for STATUS, so JSON of this
     * type parses to null there.
     */
    private long responseCount = 0L; // number of responses received
    private long queueCount = 0L; // number of responses in the queue

    public Status() {
        this.setMessageType(MessageType.STATUS);
    }
    public long getResponseCount() { return responseCount; }
    public void setResponseCount(long rc) { this.responseCount = rc; }
    public long getQueueCount() { return queueCount; }
    public void setQueueCount(long qc) { this.queueCount = qc; }
}
