// Stand-in for the response-card SDK: a multiple choice question with several answers per card.
package com.quatatec.responsecardsdk.question;

public class MultipleResponseMultipleChoice extends MultipleChoice {
    private int responseCount;
    private boolean allowDuplicates;

    public int getResponseCount() {
        return responseCount;
    }

    public void setResponseCount(int responseCount) {
        this.responseCount = responseCount;
    }

    public void setAllowDuplicates(boolean allowDuplicates) {
        this.allowDuplicates = allowDuplicates;
    }
}
