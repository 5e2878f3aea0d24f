/*
 * Loads a Cursor off the UI thread through the AsyncTaskLoader framework, either from a raw SQL
 * string or from a structured table query, and caches the last result for redelivery.
 * loadInBackground runs the query on a worker thread under a CancellationSignal, which
 * cancelLoadInBackground can trip from the UI thread; both access the signal under the loader's
 * own lock. deliverResult swaps the cached cursor and closes the one it replaces, while onCanceled
 * and onReset close cursors that will never be shown. The setters change the query without
 * reloading, so a change takes effect on the next load.
 */
package com.meldenex.carwrapper.android.utils;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;

public class SQLiteCursorLoader extends AsyncTaskLoader<Cursor> {

    /**
     * Registered on every loaded cursor, so a change to that cursor's data marks the loader as
     * changed and forces a reload while it is started.
     */
    private final Loader<Cursor>.ForceLoadContentObserver mObserver;

    /**
     * Non-null only while a query is running; it is set and cleared under synchronized(this), so
     * cancelLoadInBackground sees either the live signal or null.
     */
    private CancellationSignal mCancellationSignal;

    private SQLiteOpenHelper mDbHelper;

    /**
     * Last cursor handed to deliverResult; the loader owns it and closes it when it is replaced or
     * on reset.
     */
    private Cursor mCursor;
    /**
     * Kept only to be returned by getArgs; the query never reads it.
     */
    private final Bundle mArgs;

    private String mTable;
    private String[] mProjection;
    private String mSelection;
    private String[] mSelectionArgs;
    private String mSortOrder;

    /* Runs on a worker thread */
    @Override
    public Cursor loadInBackground() {
        // The check and the signal creation share the lock, so a cancel that lands before the
        // signal exists is still caught by isLoadInBackgroundCanceled.
        synchronized (this) {
            if (isLoadInBackgroundCanceled()) {
                throw new OperationCanceledException();
            }
            mCancellationSignal = new CancellationSignal();
        }
        try {
            SQLiteDatabase db = this.mDbHelper.getWritableDatabase();
            // Checked again because opening the database can take a while, and a cancel may have
            // arrived meanwhile.
            if (isLoadInBackgroundCanceled()) {
                throw new OperationCanceledException();
            }

            Cursor cursor = null;

            // A set mSql wins: the table, projection, selection and sort fields are ignored, and
            // mSelectionArgs bind to the raw SQL's placeholders instead.
            if (mSql != null) {
                cursor = db.rawQuery(mSql, mSelectionArgs, mCancellationSignal);
            } else {
                // Non-distinct query with no group by, having or limit.
                cursor = db.query(false, mTable, mProjection, mSelection, mSelectionArgs, null, null,
                        mSortOrder, null, mCancellationSignal);
            }

            if (cursor != null) {
                try {
                    // Ensure the cursor window is filled
                    cursor.getCount();
                    // Runs after getCount has filled the window; if either call throws, the cursor
                    // is closed before rethrowing so it does not leak.
                    cursor.registerContentObserver(mObserver);
                } catch (RuntimeException ex) {
                    cursor.close();
                    throw ex;
                }
            }
            // Null passes through as the result when the query returned no cursor.
            return cursor;
        } finally {
            synchronized (this) {
                // Cleared in finally on success or failure, so a later cancel cannot touch a
                // signal from a finished query.
                mCancellationSignal = null;
            }
        }
    }

    /* Runs on the UI thread */
    @Override
    public void cancelLoadInBackground() {
        // The superclass call marks the task cancelled; cancelling the signal also aborts a query
        // already running, which then throws OperationCanceledException on the worker thread.
        super.cancelLoadInBackground();

        synchronized (this) {
            if (mCancellationSignal != null) {
                mCancellationSignal.cancel();
            }
        }
    }

    /* Runs on the UI thread */
    @Override
    public void deliverResult(Cursor cursor) {
        // After reset nobody will read the result, so it is closed here instead of cached.
        if (isReset()) {
            // A result came in after the loader was reset
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        // The cache is updated even while stopped, so onStartLoading can redeliver this cursor
        // later.
        Cursor oldCursor = mCursor;
        mCursor = cursor;

        if (isStarted()) {
            super.deliverResult(cursor);
        }

        // The old cursor is closed only if it differs from the new one, so redelivering the cached
        // cursor from onStartLoading does not close it.
        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    /**
     * Table query form; mSql stays null, so loadInBackground uses db.query.
     */
    public SQLiteCursorLoader(Context context, SQLiteOpenHelper dbHelper,
                              String table, String[] projection, String selection, String[] selectionArgs,
                              String sortOrder, Bundle args) {
        super(context);
        mArgs = args;
        mObserver = new ForceLoadContentObserver();
        mDbHelper = dbHelper;
        mTable = table;
        mProjection = projection;
        mSelection = selection;
        mSelectionArgs = selectionArgs;
        mSortOrder = sortOrder;
    }

    // Raw SQL query, used instead of the table query when set
    private String mSql;

    /**
     * Raw SQL form; table, projection, selection and sort order stay null.
     */
    public SQLiteCursorLoader(Context context, SQLiteOpenHelper dbHelper,
                              String query, String[] selectionArgs, Bundle args) {
        super(context);
        mArgs = args;
        mObserver = new ForceLoadContentObserver();
        mDbHelper = dbHelper;
        mSql = query;
        mSelectionArgs = selectionArgs;
    }

    @Override
    protected void onStartLoading() {
        // A cached cursor is shown at once; a reload follows only if content changed while stopped
        // or nothing is cached yet.
        if (mCursor != null) {
            deliverResult(mCursor);
        }
        if (takeContentChanged() || mCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor cursor) {
        // A cancelled load's cursor is never delivered, so it is closed here.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onReset() {
        // Stops any load, then closes and drops the cached cursor so the next start queries again.
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mCursor = null;
    }

    public Bundle getArgs() {
        return mArgs;
    }

    public String getSql() {
        return mSql;
    }

    /**
     * Does not trigger a reload; the new SQL is used by the next loadInBackground.
     */
    public void setSql(String sql) {
        this.mSql = sql;
    }

    public SQLiteOpenHelper getSQLiteOpenHelper() {
        return mDbHelper;
    }

    public void setSQLiteOpenHelper(SQLiteOpenHelper dbHelper) {
        // Replaces the helper used by later loads only.
        mDbHelper = dbHelper;
    }


    public String getTable() {
        return mTable;
    }

    /**
     * Used only while mSql is null.
     */
    public void setTable(String mTable) {
        this.mTable = mTable;
    }

    public String[] getProjection() {
        return mProjection;
    }

    public void setProjection(String[] projection) {
        this.mProjection = projection;
    }

    public String getSelection() {
        return mSelection;
    }

    public void setSelection(String selection) {
        this.mSelection = selection;
    }

    public String[] getSelectionArgs() {
        return mSelectionArgs;
    }

    public void setSelectionArgs(String[] selectionArgs) {
        // Shared by both query forms.
        this.mSelectionArgs = selectionArgs;
    }

    public String getSortOrder() {
        return mSortOrder;
    }

    public void setSortOrder(String sortOrder) {
        this.mSortOrder = sortOrder;
    }
}
