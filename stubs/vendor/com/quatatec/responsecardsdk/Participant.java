// Stand-in for the response-card SDK: a participant logging in on a card.
package com.quatatec.responsecardsdk;

public class Participant {
}
