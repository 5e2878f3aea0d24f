/*
 * Sorts news items newest first by comparing their shown date strings in reverse.
 */
package com.meldenex.common.helpers;

import android.text.TextUtils;

import com.meldenex.common.model.NewsItem;

import java.util.Comparator;

/**
 * Orders news newest first by the date the list shows: the event start date, or else the publish
 * date. Server timestamps ("2024-03-05T10:00:00.000") sort as text; an item without a date comes last.
 */
public class NewsComparator implements Comparator<NewsItem> {

    @Override
    public int compare(NewsItem first, NewsItem second) {
        // The arguments are swapped to reverse the order. An empty string is smaller than any
        // date, so a dateless item sorts after every dated one.
        return shownDate(second).compareTo(shownDate(first));
    }

    private static String shownDate(NewsItem item) {
        if (!TextUtils.isEmpty(item.eventDateFrom)) {
            return item.eventDateFrom;
        }
        // An empty eventDateFrom falls back to the publish date. The result is never null, so
        // compareTo can't throw.
        return item.publishDate != null ? item.publishDate : "";
    }
}
