/*
 * Wraps the remote polling endpoints of a region server: joining a session by PIN, submitting
 * responses, keeping the session going, leaving it, and recovering the current session and
 * presentation state. Every call goes through the BaseApi helpers with API version "01" and the
 * REMOTEPOLL application id. Calls after the join name no session in their paths, and they share
 * this instance's cookie context with the join request.
 */
package com.quatatec.remotepollclient.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.quatatec.common.enums.ApplicationPermissionType;
import com.quatatec.remotepollclient.api.models.RemotePollJoinRequest;
import com.quatatec.remotepollclient.api.models.RemotePollJoinResponse;
import com.quatatec.remotepollclient.api.models.SessionState;
import com.quatatec.remotepollclient.api.models.SessionStateResponse;
import com.quatatec.remotepollclient.models.OpenPollingMessage;
import com.quatatec.remotepollclient.models.ResponseDataModel;
import com.quatatec.remotepollclient.utility.RPJsonUtils;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemotePollApi extends BaseApi {

	protected final static Logger LOGGER = LoggerFactory.getLogger(RemotePollApi.class);
	private String url;
	
	/**
	 * Paths are appended with no separator, so baseUrl must end in "/"; "x/" gives
	 * "x/student-polling/sessions/1234/remotePoll".
	 */
	public RemotePollApi(String baseUrl) {
		super();
		url = baseUrl;
	}
	
	/**
	 * A JSON error in building the request or reading the response is wrapped with the
	 * JsonProcessingException attached; other read errors give a plain WebServiceException, and
	 * HTTP errors propagate from execute.
	 */
	public RemotePollJoinResponse joinSession(String pin, RemotePollJoinRequest remotePollJoinRequest) throws WebServiceException {
		RemotePollJoinResponse result = null;
		
		try {
			String json = put(this.url + "student-polling/sessions/" + pin + "/remotePoll", RPJsonUtils.convertToJson(remotePollJoinRequest), "01", ApplicationPermissionType.REMOTEPOLL.getId());
			result = RPJsonUtils.convertToObject(json, RemotePollJoinResponse.class);
		} catch (JsonProcessingException e) {
			LOGGER.error("Exception during join session",e);
			WebServiceException exception = new WebServiceException();
			exception.setJsonProcessingException(e);
			throw exception;
		} catch (IOException e) {
			LOGGER.error("Exception during join session",e);
			throw new WebServiceException();
		}

		return result;
	}

	/**
	 * The response body is ignored; only a JSON error while building the request is wrapped here.
	 */
	public void submitData(ResponseDataModel responseDataModel) throws WebServiceException {
		try {
			put(this.url + "student-polling/presentationPolling/responses/remotePoll", RPJsonUtils.convertToJson(responseDataModel), "01", ApplicationPermissionType.REMOTEPOLL.getId());
		} catch (JsonProcessingException e) {
			LOGGER.error("Exception during submit data",e);
			WebServiceException exception = new WebServiceException();
			exception.setJsonProcessingException(e);
			throw exception;
		}
	}
	
	public void continueSession() throws WebServiceException {
		// Sends an empty body.
		post(this.url + "polling-server/continueSession", "", "01", ApplicationPermissionType.REMOTEPOLL.getId());
	}
	
	public void leaveSession() throws WebServiceException {
		delete(this.url + "student-polling/sessions/remotePoll", "01", ApplicationPermissionType.REMOTEPOLL.getId());
	}
	
	/**
	 * A request or parse failure, and a null parsed response, both yield WAITING instead of an
	 * exception.
	 */
	public SessionState getCurrentState() {
		SessionState result = SessionState.WAITING;

		try {
			String json = get(this.url + "student-polling/recovery/state", "01", ApplicationPermissionType.REMOTEPOLL.getId());
			SessionStateResponse sessionStateResponse = RPJsonUtils.convertToObject(json, SessionStateResponse.class);
			
			if (sessionStateResponse != null) {
				result = sessionStateResponse.getState();
			}
		} catch (WebServiceException | IOException ex) {
			LOGGER.error("Exception during get current state",ex);
		}
		
		return result;
	}

	/**
	 * Returns null after a request or parse failure, so callers must handle null.
	 */
	public OpenPollingMessage getCurrentPresentationState() {
		OpenPollingMessage result = null;

		try {
			String json = get(this.url + "student-polling/recovery/presentationPolling", "01", ApplicationPermissionType.REMOTEPOLL.getId());
			result = RPJsonUtils.convertToObject(json, OpenPollingMessage.class);
		} catch (WebServiceException | IOException ex) {
			LOGGER.error("Exception during get current presentation state",ex);
		}
		return result;
	}
}
