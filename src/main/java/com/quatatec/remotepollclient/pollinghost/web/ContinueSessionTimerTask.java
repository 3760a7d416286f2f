/*
 * Timer task that asks the remote poll API to continue the session on each run, so the server does
 * not expire an idle participant. WebPollingHost schedules it every ten minutes after joining.
 */
package com.quatatec.remotepollclient.pollinghost.web;

import com.quatatec.remotepollclient.api.RemotePollApi;
import com.quatatec.remotepollclient.api.WebServiceException;

import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the remote poll session alive by periodically calling continue session.
 */
public class ContinueSessionTimerTask extends TimerTask {
    protected static final Logger LOGGER = LoggerFactory.getLogger(ContinueSessionTimerTask.class);

    private RemotePollApi remotePollApi;

    /**
     * ContinueSessionTimerTask Constructor.
     * @param remotePollApi RemotePollApi
     */
    public ContinueSessionTimerTask(RemotePollApi remotePollApi) {
        this.remotePollApi = remotePollApi;
    }

    @Override
    public void run() {
        try {
            remotePollApi.continueSession();
        } catch (WebServiceException ex) {
            // Catching here keeps the exception out of run(), since an exception escaping a
            // TimerTask stops its Timer and every later keep-alive call.
            LOGGER.error("Exception calling continue session", ex);
        }
    }
}
