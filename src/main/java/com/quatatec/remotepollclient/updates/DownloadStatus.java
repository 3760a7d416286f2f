package com.quatatec.remotepollclient.updates;

/**
 * Enum for the status of the download result from the update node action.
 *
 */
public enum DownloadStatus
{
    /**
     * SUCCESS only for download exit code 0; anything else is ERROR.
     */
    SUCCESS,
    ERROR;
}
