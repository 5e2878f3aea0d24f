/*
 * Holds one event's title and its date-time as the raw text received; nothing here parses the
 * date.
 */
package com.meldenex.common.model.v2;

/**
 * One event of the events list, read-only. eventDatetime is "yyyy-MM-dd H:m:s".
 */
public class Event {
    private String title;
    private String eventDatetime;

    public String getTitle() {
        return title;
    }

    public String getEventDatetime() {
        return eventDatetime;
    }
}
