/*
 * Type tags that ControlMessage.loadMessage and PollingMessage.loadMessage switch on to choose a
 * concrete class; control types without a case load as null.
 */
package com.quatatec.remotepollclient.pollinghost.tcpsocket.models;

/**
 *  Message types used by control and polling wrapper messages.
 *
 */
public enum MessageType {

    CONNECTION_REQUEST,
    CONNECTION_ACCEPTED,
    DISCONNECT,
    KEEP_ALIVE,

    STATUS,

    /**
     * PRESENTATION_POLLING loads as OpenPollingMessage, and WAITING, RESET_SESSION and
     * POLLING_CLOSED load as GenericPollingMessage.
     */
    PRESENTATION_POLLING,
    POLLING_CLOSED,
    REVIEW,
    WAITING,

    RESET_SESSION,
    SUBMIT_DATA,
    QUEUE_CLEAR,

    CONTROL_STATUS,
    SET_CHANNEL,
    JOIN_SESSION,

    COMMAND_START_STOP,
    COMMAND_SHOW_HIDE,
    COMMAND_FORWARD,
    COMMAND_BACK,
    COMMAND_OPTION_1,
    COMMAND_OPTION_2,
    COMMAND_OPTION_3,

    SESSION_CLOSED,

}
