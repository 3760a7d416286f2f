/*
 * Holds one question as the presenter sends it: ids and texts, the polling and response types, the
 * answer list, a response limit and a duplicates flag. TransmitValue turns a zero-based choice
 * index into the value sent for that answer, so a picked choice is reported as its answer's
 * transmit value and not as its position.
 */
package com.quatatec.remotepollclient.models;

import java.util.List;

/**
 * The question of an open poll, as the presenter sends it.
 */
public class QuestionModel {

    String id;
    String questionText;
    String text;
    PollingType type;
    ResponseType responseType;
    List<AnswerModel> answers;
    /**
     * A primitive int, so it reads 0 until setResponseLimit is called; allowDuplicates below
     * likewise reads false.
     */
    int responseLimit;
    boolean allowDuplicates;

    /**
     * Gives the transmit value of the answer at the given zero-based choice index; an index out of
     * range throws.
     */
    public String TransmitValue(int choiceIndex) {
        // Index 0 gives the first answer's transmit value. If answers was never set it is still
        // null, and this line throws instead of returning.
        return answers.get(choiceIndex).getTransmitValue();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getQuestionText() {
        return questionText;
    }

    public void setQuestionText(String questionText) {
        this.questionText = questionText;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public PollingType getType() {
        return type;
    }

    public void setType(PollingType type) {
        this.type = type;
    }

    public ResponseType getResponseType() {
        return responseType;
    }

    public void setResponseType(ResponseType responseType) {
        this.responseType = responseType;
    }

    public List<AnswerModel> getAnswers() {
        return answers;
    }

    public void setAnswers(List<AnswerModel> answers) {
        this.answers = answers;
    }

    public int getResponseLimit() {
        return responseLimit;
    }

    public void setResponseLimit(int responseLimit) {
        this.responseLimit = responseLimit;
    }

    public boolean isAllowDuplicates() {
        return allowDuplicates;
    }

    public void setAllowDuplicates(boolean allowDuplicates) {
        this.allowDuplicates = allowDuplicates;
    }
}
