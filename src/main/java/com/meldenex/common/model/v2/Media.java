/*
 * Holds a media item's id and URL, exposed only through getters.
 */
package com.meldenex.common.model.v2;

@SuppressWarnings({ "unused"})
public class Media {
    private long id;
    private String url;

    public long getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }
}
