/*
 * Tracks pending downloads in two tables: one download_progress row for each server id and type,
 * and its download_progress_blob rows, one for each file still to fetch. Saving inserts the parent
 * if needed and links a file to it. Removing a file also drops any parent left without files,
 * which is how a finished download disappears. Each change runs in one transaction.
 */
package com.meldenex.common.model.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.enums.FileDownloadType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The files of car and selector downloads that are still to be fetched. A download is under way
 * (or paused) while any of its files is stored here, so it survives a restart.
 */
public class DownloadDao extends DaoBase {

    public DownloadDao(Context context, Dao dao, SQLiteOpenHelper dbh, IAppSettings settings) {
        super(context, dao, dbh, settings);
    }

    /**
     * The download's files still to be fetched, blob key to file path; empty when none.
     */
    public Map<String, String> getFilesDownloadProgress(long serverId, FileDownloadType type) {
        Map<String, String> files = new LinkedHashMap<>();
        // The join keeps only the files of the download with this server id and type name. The
        // LinkedHashMap keeps the cursor's order.
        try (Cursor cursor = query("SELECT blob_key, file FROM download_progress_blob JOIN download_progress "
                + "ON download_progress.id = progress_id WHERE server_id = ? AND type = ?", serverId, type.name())) {
            while (cursor.moveToNext()) {
                files.put(getString(cursor, "blob_key"), getString(cursor, "file"));
            }
        }
        return files;
    }

    /**
     * Records a file of the download that is still to be fetched.
     */
    public void saveFileDownloadProgress(long serverId, FileDownloadType type, String blobKey, String file) {
        inTransaction(() -> {
            // IGNORE keeps an existing row that conflicts with this one, so repeated saves reuse
            // one parent.
            db().execSQL("INSERT OR IGNORE INTO download_progress (server_id, type) VALUES (?, ?)",
                    new Object[]{serverId, type.name()});
            // The parent's id is found by the same server id and type, so this must run after the
            // insert above. REPLACE overwrites a conflicting file row, e.g. saving the same blob
            // key twice keeps the later path.
            db().execSQL("INSERT OR REPLACE INTO download_progress_blob (progress_id, blob_key, file) "
                            + "SELECT id, ?, ? FROM download_progress WHERE server_id = ? AND type = ?",
                    new Object[]{blobKey, file, serverId, type.name()});
        });
    }

    /**
     * Forgets one fetched file; the download ends with its last file.
     */
    public void removeFileDownloadProgress(long serverId, FileDownloadType type, String blobKey) {
        inTransaction(() -> {
            db().execSQL("DELETE FROM download_progress_blob WHERE blob_key = ? AND progress_id IN "
                    + "(SELECT id FROM download_progress WHERE server_id = ? AND type = ?)", new Object[]{blobKey, serverId, type.name()});
            // Drops every parent left with no files, not only this one, so empty downloads of
            // other ids are cleared too.
            db().execSQL("DELETE FROM download_progress WHERE id NOT IN (SELECT progress_id FROM download_progress_blob)");
        });
    }

    /**
     * Forgets the whole download, e.g. when it is stopped.
     */
    public void removeFilesDownloadProgress(long serverId, FileDownloadType type) {
        inTransaction(() -> {
            // The files are deleted first, while the parent rows they are matched by still exist.
            db().execSQL("DELETE FROM download_progress_blob WHERE progress_id IN "
                    + "(SELECT id FROM download_progress WHERE server_id = ? AND type = ?)", new Object[]{serverId, type.name()});
            db().execSQL("DELETE FROM download_progress WHERE server_id = ? AND type = ?", new Object[]{serverId, type.name()});
        });
    }
}
