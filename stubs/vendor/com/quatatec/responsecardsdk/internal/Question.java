// Stand-in for the response-card SDK: base of the questions a presentation asks.
package com.quatatec.responsecardsdk.internal;

public abstract class Question {
}
