// Stand-in for the response-card SDK: builds a PresentationSetting.
package com.quatatec.responsecardsdk.presentation;

import com.quatatec.responsecardsdk.receiver.Receiver;

import java.util.List;

public class PresentationSettingBuilder {
    private List<Receiver> receivers;
    private PresentationListener presentationListener;

    public void setReceivers(List<Receiver> receivers) {
        this.receivers = receivers;
    }

    public void setPresentationListener(PresentationListener presentationListener) {
        this.presentationListener = presentationListener;
    }

    public PresentationSetting build() {
        return new PresentationSetting(receivers, presentationListener);
    }
}
