/*
 * Unchecked exception for failed web-service calls. It carries whichever detail is known: the HTTP
 * status, the parsed error body for 400 and 412, or the JSON error that stopped serialization.
 */
package com.quatatec.remotepollclient.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.quatatec.remotepollclient.api.models.BadRequestError;

public class WebServiceException extends RuntimeException {
    /**
     * Stays 0 when the failure did not come from an HTTP status, such as a network or parse error.
     */
    private int statusCode;
    /**
     * Set only for status 400 or 412; null for other failures.
     */
    private BadRequestError badRequestError;
    /**
     * Set by RemotePollApi when converting to or from JSON fails.
     */
    private JsonProcessingException jsonProcessingException;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public BadRequestError getBadRequestError() {
        return badRequestError;
    }

    public void setBadRequestError(BadRequestError badRequestError) {
        this.badRequestError = badRequestError;
    }

    public JsonProcessingException getJsonProcessingException() {
        return jsonProcessingException;
    }

    public void setJsonProcessingException(JsonProcessingException jsonProcessingException) {
        this.jsonProcessingException = jsonProcessingException;
    }
}
