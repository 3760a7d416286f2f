// Stand-in for the response-card SDK's receiver manager. Its licence check stays in force and
// refuses every licence, so it attaches no receivers and never calls its listener.
package com.quatatec.responsecardsdk.receiver;

import com.quatatec.responsecardsdk.License;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReceiverManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReceiverManager.class);

    private static ReceiverManager instance;

    private final List<Receiver> receivers = new ArrayList<>();
    private ReceiverListener receiverListener;

    private ReceiverManager(License license) {
        if (!isLicensed(license)) {
            LOGGER.warn("Response card SDK licence refused: no receivers are attached");
        }
    }

    private static boolean isLicensed(License license) {
        return false;
    }

    public static synchronized ReceiverManager getInstance(License license) {
        if (instance == null) {
            instance = new ReceiverManager(license);
        }
        return instance;
    }

    public static synchronized void closeInstance() {
        instance = null;
    }

    public void setReceiverListener(ReceiverListener receiverListener) {
        this.receiverListener = receiverListener;
    }

    public List<Receiver> getAllReceivers() {
        return new ArrayList<>(receivers);
    }
}
