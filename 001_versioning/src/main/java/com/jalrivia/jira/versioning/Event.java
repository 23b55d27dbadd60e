/*
 * Models a calendar entry whose title and start are fixed when it is built, while the link and
 * three colours are set afterwards through setters. Field access means each field is written under
 * its own name, and any field that was never set stays null.
 */
package com.jalrivia.jira.versioning;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * An entry of the release calendar (GET /events): a component version or bundle due on a date.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Event {
    private String title;
    /**
     * The start is kept as the string it was given; nothing here parses or checks it as a date.
     */
    private String start;
    private String url;
    private String backgroundColor;
    private String borderColor;
    private String textColor;

    /**
     * The url and all three colours start as null and stay null unless their setters are called.
     */
    public Event(String title, String start) {
        this.title = title;
        this.start = start;
    }

    public String getTitle() {
        return title;
    }

    public String getStart() {
        return start;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(String borderColor) {
        this.borderColor = borderColor;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }
}
