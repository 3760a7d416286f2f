package com.quatatec.remotepollclient.api.models.region;

/**
 * The {@link RegionURL} is one URL of a region and its type.
 */
public class RegionURL {

    private RegionURLType type;
    private String url;

    public RegionURLType getType() {
        return type;
    }

    public void setType(RegionURLType type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
