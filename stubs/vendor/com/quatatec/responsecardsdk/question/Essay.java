// Stand-in for the response-card SDK: a question answered with free text.
package com.quatatec.responsecardsdk.question;

import com.quatatec.responsecardsdk.internal.Question;

public class Essay extends Question {
}
