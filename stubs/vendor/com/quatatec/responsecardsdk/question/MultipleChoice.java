// Stand-in for the response-card SDK: a multiple choice question.
package com.quatatec.responsecardsdk.question;

import com.quatatec.responsecardsdk.internal.Question;

public abstract class MultipleChoice extends Question {
    private MultipleChoiceType type = MultipleChoiceType.ALPHA;

    public MultipleChoiceType getType() {
        return type;
    }

    public void setType(MultipleChoiceType type) {
        this.type = type;
    }
}
