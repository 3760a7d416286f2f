/*
 * Plain data holder for one answer choice, keeping separate strings for how it is displayed, what
 * is transmitted and its text; fields stay null until set.
 */
package com.quatatec.remotepollclient.models;

public class AnswerModel {
    
    String displayValue;
    String transmitValue;
    String text;

    public String getDisplayValue() {
        return displayValue;
    }

    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }

    public String getTransmitValue() {
        return transmitValue;
    }

    public void setTransmitValue(String transmitValue) {
        this.transmitValue = transmitValue;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
