/*
 * Groups responses under the id of the question they answer, so several devices' ResponseModel
 * entries travel as one batch. Both fields start null until set.
 */
package com.quatatec.remotepollclient.models;

import java.util.List;

/**
 * A batch of responses to one question.
 */
public class ResponseDataModel {

    String questionId;
    List<ResponseModel> bundledResponses;

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public List<ResponseModel> getBundledResponses() {
        return bundledResponses;
    }

    public void setBundledResponses(List<ResponseModel> bundledResponses) {
        this.bundledResponses = bundledResponses;
    }
}
