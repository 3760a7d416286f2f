/*
 * Callback contract through which each received Response reaches a listener.
 */
package com.quatatec.remotepollclient.interfaces;

import com.quatatec.responsecardsdk.Response;

public interface PresentationEventListener {
    void responseReceivedEvent(Response response);
}
