/*
 * Control message with no fields of its own; its constructor sets the KEEP_ALIVE type.
 */
package com.quatatec.remotepollclient.pollinghost.tcpsocket.models;

public class KeepAlive extends ControlMessage {

    public KeepAlive() { this.setMessageType(MessageType.KEEP_ALIVE); }

}
