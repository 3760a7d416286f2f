package com.quatatec.remotepollclient.updates;

/**
 * Enum for the status when checking for updates.
 *
 */
public enum UpdateCheckStatus
{
    /**
     * Mapped from update node exit codes 0, 1, and 100 or above.
     */
    NO_UPDATE_AVAILABLE,
    UPDATE_AVAILABLE,
    ERROR;
}
