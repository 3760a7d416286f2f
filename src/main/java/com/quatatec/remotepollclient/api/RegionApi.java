/*
 * Fetches the list of available regions from a fixed global endpoint, production or test chosen at
 * construction, so the client can pick which regional servers to use.
 */
package com.quatatec.remotepollclient.api;

import com.quatatec.common.enums.ApplicationPermissionType;
import com.quatatec.remotepollclient.api.models.region.Region;
import com.quatatec.remotepollclient.api.models.region.Regions;
import com.quatatec.remotepollclient.utility.RPJsonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegionApi extends BaseApi {
    private static final String REGION_URL = "https://api.clickerhost.example/api";
    private static final String TEST_REGION_URL = "https://api.test.clickerhost.example/api";
    private static final Logger LOGGER = LoggerFactory.getLogger(RegionApi.class);

    private String url;

    /**
     * The test or production host stays fixed for the life of the instance.
     */
    public RegionApi(boolean useTestUrl) {
        if (useTestUrl) {
            url = TEST_REGION_URL;
        } else {
            url = REGION_URL;
        }

        LOGGER.info("Using region url {}", url);
    }

    public List<Region> getRegions() throws WebServiceException {
        List<Region> result = new ArrayList<>();
        try {
            // Uses API version "04"; the other calls in these wrappers use "01".
            String json = get(this.url + "/region", "04", ApplicationPermissionType.REMOTEPOLL.getId());
            Regions regions = RPJsonUtils.convertToObject(json, Regions.class);
            // Copies the parsed regions into a new list. A parse failure is logged and rethrown as
            // a WebServiceException with no status; HTTP failures from get propagate as execute
            // throws them.
            result.addAll(regions.getRegions());
        } catch (IOException e) {
            LOGGER.error("Error getting regions", e);
            throw new WebServiceException();
        }
        return result;
    }
}
