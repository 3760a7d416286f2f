// Stand-in for the response-card SDK: the buttons of a presenter card.
package com.quatatec.responsecardsdk;

public enum PresenterCardCommand {
    START_STOP,
    SHOW_HIDE,
    FORWARD,
    BACK,
    PROGRAMMABLE_1,
    PROGRAMMABLE_2,
    PROGRAMMABLE_3
}
