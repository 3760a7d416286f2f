package com.quatatec.remotepollclient.api.models;

/**
 * The {@link SessionState} represents the state of a Session.
 */
public enum SessionState {

    /** Represents the state of a session when a presentation is not active. */
    POLLING_CLOSED,

    /** Represents the state of a session when a presentation is active. */
    PRESENTATION_POLLING,

    /** Represents the state of a session when a presentation polling is being reviewed. */
    REVIEW,

    /** Represents the state of a session when no presentation has started. */
    WAITING

}
