/*
 * Stores and reads news records in the SQLite "news" table, turning each row into a NewsItem and
 * back. Reads run through rawQuery with a "SELECT * FROM news" template, and the private cursor
 * mapper builds each item, decoding the two JSON-array columns for picture keys and selector ids.
 * Writes build ContentValues with the same column names, encoding those arrays back to JSON text,
 * and replace a conflicting row. saveNews wraps many saveNewsItem calls in an outer transaction,
 * so each item's own transaction nests inside it and the batch commits or rolls back as one.
 */
package com.meldenex.common.model.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.enums.NewsType;
import com.meldenex.common.model.NewsItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class NewsDao extends DaoBase {

    /**
     * The %s slot takes a WHERE clause whose ?1 placeholder is bound separately, so the bound
     * values never enter the SQL text.
     */
    private static final String SQL_NEWS_TEMPLATE = "SELECT * FROM news %s ;";
    private static final String SQL_NEWS_TEMPLATE_ALL = "SELECT * FROM news;";

    public NewsDao(Context context, Dao dao, SQLiteOpenHelper dbh, IAppSettings settings) {
        super(context, dao, dbh, settings);
    }

    public List<NewsItem> getAllNews() {
        try (Cursor cursor = db().rawQuery(SQL_NEWS_TEMPLATE_ALL, null)) {
            List<NewsItem> newsItems = new ArrayList<>();

            while (cursor.moveToNext()) {
                newsItems.add(getNewsItem(cursor));
            }

            return newsItems;
        }
    }

    /**
     * Selector ids are stored as JSON text, not as a queryable column, so every row is loaded and
     * mapped before the ids are compared in Java.
     */
    public List<NewsItem> getAllNewsForSelector(long selectorId) {
        List<NewsItem> result = new ArrayList<>();

        try (Cursor cursor = db().rawQuery(SQL_NEWS_TEMPLATE_ALL, null)) {

            while (cursor.moveToNext()) {
                NewsItem newsItem = getNewsItem(cursor);

                for (long newsSelectorId : newsItem.releaseInSelectors) {
                    if (newsSelectorId == selectorId) {
                        result.add(newsItem);
                    }
                }
            }
        }
        return result;
    }

    // Queries published news by default; other known types replace the query with their own category.
    public List<NewsItem> getAllNews(int type) {
        // The default clause selects rows flagged release_as_news = 1 whose publish_date is before
        // today; date() compares only the calendar day (in UTC for 'now'), so an item dated today
        // appears only from tomorrow.
        String sqlSelector = String.format(Locale.US, "WHERE %s = ?1 AND date(%s) < date('now')",
                "release_as_news", "publish_date");
        List<NewsItem> result = new ArrayList<>();
        // This news query runs before the type is checked; for events, tutorials or showcase it is
        // closed unread and replaced.
        Cursor cursor =
                db().rawQuery(String.format(Locale.US, SQL_NEWS_TEMPLATE, sqlSelector), new String[]{"1"});

        // Each branch keeps the same date filter and swaps only the flag column; a type code
        // matching none of these branches falls back to the news query.
        if (type == NewsType.EVENTS.getCode()) {
            sqlSelector = String.format(Locale.US, "WHERE %s = ?1 AND date(%s) < date('now')",
                    "release_as_events", "publish_date");
            cursor.close();
            cursor =
                    db().rawQuery(String.format(Locale.US, SQL_NEWS_TEMPLATE, sqlSelector), new String[]{"1"});
        } else if (type == NewsType.TUTORIALS.getCode()) {
            sqlSelector = String.format(Locale.US, "WHERE %s = ?1 AND date(%s) < date('now')",
                    "release_as_tutorials", "publish_date");
            cursor.close();
            cursor =
                    db().rawQuery(String.format(Locale.US, SQL_NEWS_TEMPLATE, sqlSelector), new String[]{"1"});
        } else if (type == NewsType.SHOWCASE.getCode()) {
            sqlSelector = String.format(Locale.US, "WHERE %s = ?1 AND date(%s) < date('now')",
                    "release_as_showcase", "publish_date");
            cursor.close();
            cursor =
                    db().rawQuery(String.format(Locale.US, SQL_NEWS_TEMPLATE, sqlSelector), new String[]{"1"});
        }
        // The cursor can be reassigned above, so it is not opened in try-with-resources; the
        // finally block closes whichever cursor is current.
        try {
            while (cursor.moveToNext()) {
                result.add(getNewsItem(cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Binds serverId as a decimal string and returns the first matching row, or null when no row
     * matches.
     */
    public NewsItem getNewsItem(long serverId) {
        String sqlSelector = "WHERE serverId=?1";
        String sql = String.format(Locale.US, SQL_NEWS_TEMPLATE, sqlSelector);
        try (Cursor cursor = db().rawQuery(sql, new String[]{Long.toString(serverId)})) {
            if (cursor.moveToNext()) {
                return getNewsItem(cursor);
            } else {
                return null;
            }
        }
    }

    /**
     * Fills a NewsItem from the cursor's current row by column name; callers must already have
     * moved the cursor onto a row.
     */
    private NewsItem getNewsItem(Cursor cursor) {
        NewsItem item = new NewsItem();

        item.serverId = getLong(cursor, "serverId");
        item.adId = getString(cursor, "adId");
        item.thumbnailBlobKey = getString(cursor, "thumbnail");
        item.pictureBlobKey = getString(cursor, "picture");
        item.videoLinkUrl = getString(cursor, "video");
        item.hyperLinkUrl = getString(cursor, "hyperlink");
        item.subject = getString(cursor, "subject");
        item.message = getString(cursor, "message");
        item.publisher = getString(cursor, "publisher");
        item.publishDate = getString(cursor, "publish_date");
        item.isReleaseAsEvents = getBoolean(cursor, "release_as_events");
        item.isReleaseAsNews = getBoolean(cursor, "release_as_news");
        item.isReleaseAsTutorials = getBoolean(cursor, "release_as_tutorials");
        item.isReleaseAsShowcase = getBoolean(cursor, "release_as_showcase");
        item.isReleaseInSideMenu = getBoolean(cursor, "release_in_side_menu");
        item.isReleaseInFullScreen = getBoolean(cursor, "isReleaseInFullScreen");
        // A JSON error in either array is printed and swallowed, leaving that field and any later
        // array field at NewsItem's defaults; if "pictures" fails, releaseInSelectors is never
        // read, but the event dates below are still read.
        try {
            String pictureBlobKeysString = getString(cursor, "pictures");
            if (pictureBlobKeysString != null) {
                item.pictureBlobKeys = parseStringToStringArray(pictureBlobKeysString);
            }
            String selectorsString = getString(cursor, "releaseInSelectors");
            if (selectorsString != null) {
                item.releaseInSelectors = parseStringToLongArray(selectorsString);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        item.eventDateFrom = getString(cursor, "eventDateFrom");
        item.eventDateTo = getString(cursor, "eventDateTo");

        return item;
    }

    /**
     * Reverses parseLongArrayToString, so stored text "[3,7]" yields {3, 7}; it throws
     * JSONException when an entry can't be read as a number.
     */
    private long[] parseStringToLongArray(String jsonString) throws JSONException {
        JSONArray array = new JSONArray(jsonString);
        long[] result = new long[array.length()];

        for (int i = 0; i < array.length(); i++) {
            result[i] = array.getLong(i);
        }

        return result;
    }

    /**
     * Encodes ids as a JSON array, so {3, 7} becomes "[3,7]"; the array must be non-null.
     */
    private String parseLongArrayToString(long[] arrayToParse) {
        JSONArray result = new JSONArray();

        for (long anArrayToParse : arrayToParse) {
            result.put(anArrayToParse);
        }
        return result.toString();
    }

    private String[] parseStringToStringArray(String jsonString) throws JSONException {
        JSONArray array = new JSONArray(jsonString);
        String[] result = new String[array.length()];

        for (int i = 0; i < array.length(); i++) {
            result[i] = array.getString(i);
        }

        return result;
    }

    /**
     * A null array is stored as "[]", so it reads back as an empty array rather than null.
     */
    private String parseStringArrayToString(String[] array) {
        JSONArray jsonArray = new JSONArray();

        if (array != null) {
            for (String anArray : array) {
                jsonArray.put(anArray);
            }
        }

        return jsonArray.toString();
    }

    /**
     * Column names must match those read in the cursor mapper. Boolean flags are stored as 1 and
     * 0, which is what the "1" bound in getAllNews(int) matches.
     */
    public void saveNewsItem(NewsItem news) {
        ContentValues values = new ContentValues();
        values.put("serverId", news.serverId);
        values.put("adId", news.adId);
        values.put("thumbnail", news.thumbnailBlobKey);
        values.put("picture", news.pictureBlobKey);
        values.put("pictures", parseStringArrayToString(news.pictureBlobKeys));
        values.put("video", news.videoLinkUrl);
        values.put("hyperlink", news.hyperLinkUrl);
        values.put("subject", news.subject);
        values.put("message", news.message);
        values.put("publisher", news.publisher);
        values.put("publish_date", news.publishDate);
        values.put("eventDateFrom", news.eventDateFrom);
        values.put("eventDateTo", news.eventDateTo);
        values.put("release_as_events", news.isReleaseAsEvents);
        values.put("release_as_news", news.isReleaseAsNews);
        values.put("release_as_tutorials", news.isReleaseAsTutorials);
        values.put("release_as_showcase", news.isReleaseAsShowcase);
        values.put("release_in_side_menu", news.isReleaseInSideMenu);
        values.put("isReleaseInFullScreen", news.isReleaseInFullScreen);
        values.put("releaseInSelectors", parseLongArrayToString(news.releaseInSelectors));

        db().beginTransaction();
        try {
            // insertWithOnConflict returns -1 on failure; throwing here skips
            // setTransactionSuccessful, so this transaction rolls back, and when it is nested
            // inside saveNews the whole batch rolls back too.
            if (db().insertWithOnConflict("news", null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                throw new SQLiteException("Problem saving news: " + news.serverId);
            }
            db().setTransactionSuccessful();
        } finally {
            db().endTransaction();
        }
    }

    /**
     * A null where-clause matches every row, so the table is emptied outside any transaction.
     */
    public void removeAll() {
        db().delete("news", null, null);
    }

    /**
     * The outer transaction makes the batch atomic, and each item's nested transaction commits
     * only with it. An empty list opens and commits a transaction that changes nothing.
     */
    public void saveNews(List<NewsItem> newsItems) {
        db().beginTransaction();
        try {
            for (NewsItem news : newsItems) {
                saveNewsItem(news);
            }
            db().setTransactionSuccessful();
        } finally {
            db().endTransaction();
        }
    }
}
