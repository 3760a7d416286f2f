/*
 * Sends collected analytics as one JSON string to a region's analytics server, using the HTTP
 * handling inherited from BaseApi.
 */
package com.quatatec.remotepollclient.analytics;

import com.quatatec.common.enums.ApplicationPermissionType;
import com.quatatec.remotepollclient.api.BaseApi;
import com.quatatec.remotepollclient.api.WebServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyticsApi extends BaseApi {
	protected final static Logger LOGGER = LoggerFactory.getLogger(AnalyticsApi.class);
	
	private String url;
	
	public AnalyticsApi(String url) {
		super();
		this.url = url;
	}		
	
	/**
	 * Posts the already serialized JSON unchanged to the URL given at construction, with API
	 * version "01" and the REMOTEPOLL application id; failures surface as WebServiceException.
	 */
	public void pushAnalytics(String data) throws WebServiceException {		
		post(this.url, data, "01", ApplicationPermissionType.REMOTEPOLL.getId());		
	}	
	
}
