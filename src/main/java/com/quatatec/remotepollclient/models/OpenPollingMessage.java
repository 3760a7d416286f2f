/*
 * Polling message carrying the QuestionModel to poll. Unlike QueueClearMessage, its constructor
 * sets no message type.
 */
package com.quatatec.remotepollclient.models;

import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.PollingMessage;

public class OpenPollingMessage extends PollingMessage {
    QuestionModel question;

    public QuestionModel getQuestion() {
        return question;
    }

    public void setQuestion(QuestionModel question) {
        this.question = question;
    }
}
