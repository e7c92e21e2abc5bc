package com.torvilix.oa.interfaces;

/**
 * One line of a to-do message's description: a label (property) and its text.
 */
public class ZCTMsgSummary {

    private String property;
    private String text;

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
