package com.quatatec.remotepollclient.api.models.region;

/**
 * Represents the different types of URLs a region can have.
 */
public enum RegionURLType {
    /**
     * Region looks up only POLLING_SERVER and GLOBAL_TURNING_API among these values.
     */
    TURNING_ACCOUNT,
    RESPONSEWARE,
    ANALYTICS,
    GRADEBOOK,
    ROSTER,
    SESSION_ANALYTICS,
    GLOBAL_TURNING_API,
    POLLING,
    POLLING_SERVER
}
