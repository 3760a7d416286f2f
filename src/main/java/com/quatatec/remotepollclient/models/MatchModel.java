/*
 * Holds two strings, bulletText and displayText, through plain accessors. There is no validation
 * or default, so unset fields stay null.
 */
package com.quatatec.remotepollclient.models;

public class MatchModel {
    
    String bulletText;
    String displayText;

    public String getBulletText() {
        return bulletText;
    }

    public void setBulletText(String bulletText) {
        this.bulletText = bulletText;
    }

    public String getDisplayText() {
        return displayText;
    }

    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }
}
