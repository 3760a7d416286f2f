/*
 * Carries the request body sent to join a remote poll session: a readable location description,
 * the application's UUID as locationId, and the client version. Every field starts null until its
 * setter is called.
 */
package com.quatatec.remotepollclient.api.models;

import java.util.UUID;

/**
 * Sent to join a remote poll session; locationId is the application's id.
 */
public class RemotePollJoinRequest {

    private String locationDescription;
    private UUID locationId;
    private String version;

    public String getLocationDescription() {
        return locationDescription;
    }

    public void setLocationDescription(String locationDescription) {
        this.locationDescription = locationDescription;
    }

    public UUID getLocationId() {
        return locationId;
    }

    public void setLocationId(UUID locationId) {
        this.locationId = locationId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
