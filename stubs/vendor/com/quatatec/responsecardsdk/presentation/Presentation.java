// Stand-in for the response-card SDK: asks its receivers' cards one question at a time. It keeps
// its setting, question and started state; no cards are attached here, so nothing answers.
package com.quatatec.responsecardsdk.presentation;

import com.quatatec.responsecardsdk.internal.Question;

public class Presentation {
    private PresentationSetting presentationSetting;
    private Question question;
    private boolean presenterCardEnabled;
    private boolean started;

    public void setPresentationSetting(PresentationSetting presentationSetting) {
        this.presentationSetting = presentationSetting;
    }

    public void enablePresenterCard() {
        presenterCardEnabled = true;
    }

    public Question getQuestion() {
        return question;
    }

    public void setQuestion(Question question) {
        this.question = question;
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }
}
