// Stand-in for the response-card SDK: the receivers and listener of a presentation.
package com.quatatec.responsecardsdk.presentation;

import com.quatatec.responsecardsdk.receiver.Receiver;

import java.util.List;

public class PresentationSetting {
    private final List<Receiver> receivers;
    private final PresentationListener presentationListener;

    PresentationSetting(List<Receiver> receivers, PresentationListener presentationListener) {
        this.receivers = receivers;
        this.presentationListener = presentationListener;
    }
}
