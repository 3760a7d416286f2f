// Stand-in for the response-card SDK: a multiple choice question with one answer per card.
package com.quatatec.responsecardsdk.question;

public class SingleResponseMultipleChoice extends MultipleChoice {
    private int answerChoiceCount;

    public int getAnswerChoiceCount() {
        return answerChoiceCount;
    }

    public void setAnswerChoiceCount(int answerChoiceCount) {
        this.answerChoiceCount = answerChoiceCount;
    }
}
