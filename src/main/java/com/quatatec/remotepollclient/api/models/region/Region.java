/*
 * Describes a region by id and display name plus a list of typed URLs, and picks specific URLs out
 * of that list by their RegionURLType.
 */
package com.quatatec.remotepollclient.api.models.region;

import java.util.ArrayList;
import java.util.List;

/**
 * The {@link Region} represents a region and its URLs.
 */
public class Region {

    private String id;
    private String displayName;
    /**
     * Starts empty, so both URL lookups return an empty string until setUrls supplies entries.
     */
    private List<RegionURL> urls = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public List<RegionURL> getUrls() {
        return urls;
    }

    public void setUrls(List<RegionURL> urls) {
        this.urls = urls;
    }

    /**
     * Returns the URL of the first POLLING_SERVER entry, or an empty string when there is none;
     * the break means later entries of that type are ignored.
     */
    public String getPollingServerUrl() {
        String result = "";
        for (RegionURL url : urls) {
            if (url.getType() == RegionURLType.POLLING_SERVER) {
                result = url.getUrl();
                break;
            }
        }
        return result;
    }

    public String getAnalyticsServerUrl() {
        String result = "";
        for (RegionURL url : urls) {
            if (url.getType() == RegionURLType.GLOBAL_TURNING_API) {
                result = url.getUrl() + "/analytics";
                break;
            }
        }
        return result;
    }

    /**
     * Returns only the display name, so default text rendering of a region shows that name.
     */
    @Override
    public String toString() {
        return displayName;
    }

}
