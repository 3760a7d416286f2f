// Stand-in for the response-card SDK: a question answered with a number.
package com.quatatec.responsecardsdk.question;

import com.quatatec.responsecardsdk.internal.Question;

public class Numeric extends Question {
}
