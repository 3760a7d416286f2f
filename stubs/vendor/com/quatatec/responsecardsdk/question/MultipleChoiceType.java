// Stand-in for the response-card SDK: how the keys of a multiple choice question are labelled.
package com.quatatec.responsecardsdk.question;

public enum MultipleChoiceType {
    ALPHA,
    NUMERIC,
    NUMERIC_ZERO_BASED
}
