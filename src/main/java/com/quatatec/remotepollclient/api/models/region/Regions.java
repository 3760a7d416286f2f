package com.quatatec.remotepollclient.api.models.region;

import java.util.ArrayList;
import java.util.List;

/**
 * The {@link Regions} is the region API's list of regions.
 */
public class Regions {

    private List<Region> regions = new ArrayList<>();

    public List<Region> getRegions() {
        return regions;
    }

    public void setRegions(List<Region> regions) {
        this.regions = regions;
    }
}
