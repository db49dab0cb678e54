package com.ralronia.aegis.core.download2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.util.Pair;

import com.ralronia.aegis.BuildConfig;
import com.ralronia.aegis.core.db.OfflineDbHelper;
import com.ralronia.aegis.core.metastore.MetaCacheEntry;
import com.ralronia.aegis.core.model.CrashRecord;
import com.ralronia.aegis.core.model.UsageRecord;
import com.ralronia.aegis.core.util.VdoUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The one access point to vdo_offline.db (see {@link OfflineDbHelper}). Every value goes into SQL
 * as a bound argument. Writes log and swallow SQLiteException; reads let it reach the caller. A
 * null key matches nothing.
 */
public final class CacheStore {

    /**
     * Log tag for every error this class swallows.
     */
    private static final String TAG = "CacheStore";

    /**
     * Created lazily once per process under the class lock in getInstance, then shared by all
     * callers.
     */
    private static CacheStore instance;

    private final OfflineDbHelper dbHelper;

    private CacheStore(Context context) {
        dbHelper = new OfflineDbHelper(context);
    }

    public static synchronized CacheStore getInstance(Context context) {
        if (instance == null) {
            // The application context, so the process-wide instance never keeps an Activity alive.
            instance = new CacheStore(context.getApplicationContext());
        }
        return instance;
    }

    // ------------ sessions

    /**
     * Stores the analytics session id of a media id. Returns false when the row was not written.
     */
    public boolean insertSession(String mediaId, String sessionId) {
        ContentValues values = new ContentValues();
        values.put("mediaId", mediaId);
        values.put("sessionId", sessionId);
        try {
            // insert reports a refused row as -1 instead of throwing; here that becomes false.
            return dbHelper.getWritableDatabase().insert("sessions", null, values) != -1;
        } catch (SQLiteException e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Returns the stored session id of a media id, or null when none is stored.
     */
    public String getSessionId(String mediaId) {
        return queryString("sessions", "sessionId", "mediaId", mediaId);
    }

    public void deleteSession(String mediaId) {
        deleteWhere("sessions", "mediaId", mediaId);
    }

    // ------------ auto_resume

    /**
     * Updates the position of an existing entry (see {@link #initPosition}) and stamps it with the
     * current time.
     */
    public void savePosition(String mediaId, String position) {
        if (mediaId == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("position", position);
        values.put("last_played_at", System.currentTimeMillis());
        // Changes only an existing row. A media id without an earlier initPosition gets nothing
        // saved, and no error is raised.
        updateWhere("auto_resume", values, "mediaId", mediaId);
    }

    /**
     * Returns the saved position and the time it was saved, or null when nothing is saved. An
     * entry without a readable time gets the epoch.
     */
    public Pair<String, Date> loadPosition(String mediaId) {
        if (mediaId == null) {
            return null;
        }
        // Read errors are not caught here and reach the caller, unlike the write helpers.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try (Cursor cursor = db.query("auto_resume", new String[]{"position", "last_played_at"},
                "mediaId=?", new String[]{mediaId}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // A null or unparsable stamp stays 0 and becomes Date(0), the epoch.
            long savedAt = 0;
            if (!cursor.isNull(1)) {
                try {
                    // The stamp is read as text and parsed, so it works whether it was stored as
                    // an integer or as digits.
                    savedAt = Long.parseLong(cursor.getString(1));
                } catch (NumberFormatException e) {
                    VdoUtils.logError(TAG, Log.getStackTraceString(e));
                }
            }
            return new Pair<>(cursor.getString(0), new Date(savedAt));
        }
    }

    /**
     * Creates the entry of a media id on its first playback. An existing entry is kept.
     */
    public void initPosition(String mediaId, String position) {
        if (mediaId == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("mediaId", mediaId);
        values.put("position", position);
        values.put("last_played_at", System.currentTimeMillis());
        // CONFLICT_IGNORE leaves a conflicting row as it is and throws nothing, so a position
        // saved earlier survives a repeated first-playback call.
        insert("auto_resume", values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Stamps the entry of a media id with the time it was closed.
     */
    public void onMediaClosed(String mediaId) {
        if (mediaId == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("last_played_at", System.currentTimeMillis());
        updateWhere("auto_resume", values, "mediaId", mediaId);
    }

    // ------------ deletion_entry

    /**
     * Sets whether an offline media id may be deleted; false while it is being played.
     */
    public void setOfflineFlag(String mediaId, boolean canDelete) {
        putDeletionEntry(mediaId, canDelete);
    }

    /**
     * Records the use of a downloaded media: in use (released false) blocks its deletion, released
     * allows it.
     */
    public void updateUsage(String downloadId, boolean released) {
        // released maps directly to canDelete: true gives 1 (may delete), false gives 0 (in use).
        putDeletionEntry(downloadId, released);
    }

    /**
     * True when an entry for the media id exists and allows deletion.
     */
    public boolean exists(String mediaId) {
        if (mediaId == null) {
            return false;
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Matches only canDelete=1. A media id with no row is neither existing nor in use.
        return DatabaseUtils.queryNumEntries(db, "deletion_entry", "mediaId=? AND canDelete=1",
                new String[]{mediaId}) > 0;
    }

    /**
     * True when an entry for the media id blocks its deletion: the media is being played.
     */
    public boolean isInUse(String mediaId) {
        if (mediaId == null) {
            return false;
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return DatabaseUtils.queryNumEntries(db, "deletion_entry", "mediaId=? AND canDelete=0",
                new String[]{mediaId}) > 0;
    }

    public void delete(String mediaId) {
        deleteWhere("deletion_entry", "mediaId", mediaId);
    }

    private void putDeletionEntry(String mediaId, boolean canDelete) {
        if (mediaId == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("mediaId", mediaId);
        // Stored as 1/0 because exists and isInUse compare against exactly those integers.
        values.put("canDelete", canDelete ? 1 : 0);
        // CONFLICT_REPLACE drops the conflicting row and writes this one, so the latest flag wins.
        insert("deletion_entry", values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // ------------ media_item_detail

    /**
     * Caches the metadata and annotation code of a media id under its analytics session id,
     * replacing any earlier entry.
     */
    public void saveLicense(String mediaId, String sessionId, String metaJson, String annotationCode) {
        ContentValues values = new ContentValues();
        // This table's key column is spelled "media_Id". loadSpec, loadAnnotation and
        // getCachedEntry must use the same spelling.
        values.put("media_Id", mediaId);
        values.put("cs_session_id", sessionId);
        values.put("meta_data", metaJson);
        values.put("b64Annotations", annotationCode);
        // REPLACE rewrites every column, so a null annotationCode here clears an annotation stored
        // earlier.
        insert("media_item_detail", values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public String loadSpec(String mediaId) {
        return queryString("media_item_detail", "meta_data", "media_Id", mediaId);
    }

    public String loadAnnotation(String mediaId) {
        return queryString("media_item_detail", "b64Annotations", "media_Id", mediaId);
    }

    /**
     * Replaces the annotation code of the entries cached under a session id, also with null.
     */
    public void putAnnotation(String sessionId, String annotationCode) {
        if (sessionId == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("b64Annotations", annotationCode);
        // Keyed by session id, so every media cached under that session gets the new annotation.
        updateWhere("media_item_detail", values, "cs_session_id", sessionId);
    }

    /**
     * Returns the entry cached for a media reference, or null.
     */
    public MetaCacheEntry getCachedEntry(String mediaRef) {
        if (mediaRef == null) {
            return null;
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // If several rows match, only the first one returned is used.
        try (Cursor cursor = db.query("media_item_detail",
                new String[]{"cs_session_id", "meta_data", "b64Annotations"},
                "media_Id=?", new String[]{mediaRef}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new MetaCacheEntry(cursor.getString(0), cursor.getString(1), cursor.getString(2));
        }
    }

    /**
     * Removes every cached entry.
     */
    public void clearAll() {
        // A null key column makes deleteWhere remove every row.
        deleteWhere("media_item_detail", null, null);
    }

    // ------------ offline_vdos

    public String getKeyId(String mediaId) {
        return queryLatestDownload("keyId", mediaId);
    }

    public String getManifestId(String mediaId) {
        return queryLatestDownload("manifest", mediaId);
    }

    private String queryLatestDownload(String column, String mediaId) {
        if (mediaId == null) {
            return null;
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try (Cursor cursor = db.query("offline_vdos", new String[]{column}, "mediaId=?",
                new String[]{mediaId}, null, null, "_id DESC", "1")) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    // ------------ usage_log

    public List<UsageRecord> getUsageRecords() {
        List<UsageRecord> records = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try (Cursor cursor = db.query("usage_log", new String[]{"class_name", "method_name", "count"},
                null, null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                records.add(new UsageRecord(cursor.getString(0), cursor.getString(1), cursor.getInt(2)));
            }
        }
        return records;
    }

    public void clearUsageRecords() {
        deleteWhere("usage_log", null, null);
    }

    // ------------ crash_log

    /**
     * Records an error in crash_log with the current UTC time and the SDK version. Never throws, so
     * it is safe inside catch blocks.
     */
    public void report(Throwable error, String crashData, boolean isHandled) {
        try {
            // A fresh SimpleDateFormat on each call, since one instance is not thread-safe.
            // Locale.US keeps ASCII digits whatever the device locale.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            // The literal 'Z' in the pattern is only correct because the zone is set to UTC.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            ContentValues values = new ContentValues();
            values.put("stacktrace", Log.getStackTraceString(error));
            values.put("crash_data", crashData);
            values.put("timestamp", format.format(new Date()));
            values.put("sdk_version", BuildConfig.VDO_VERSION_NAME);
            values.put("is_handled", isHandled ? 1 : 0);
            // A refused row comes back as -1 and is ignored; a report is lost rather than raising
            // an error.
            dbHelper.getWritableDatabase().insert("crash_log", null, values);
        } catch (RuntimeException e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }
    }

    public List<CrashRecord> getCrashRecords() {
        List<CrashRecord> records = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try (Cursor cursor = db.query("crash_log",
                new String[]{"stacktrace", "crash_data", "timestamp", "sdk_version", "is_handled"},
                null, null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                records.add(new CrashRecord(cursor.getString(0), cursor.getString(1),
                        cursor.getString(2), cursor.getString(3), cursor.getInt(4) != 0));
            }
        }
        return records;
    }

    public void clearCrashRecords() {
        deleteWhere("crash_log", null, null);
    }

    // ------------ pre_cache_album_art

    /**
     * Stores a pre-cached media's poster file and metadata, replacing the entry of the same media id.
     */
    public void addEntry(String mediaId, String uri, String filePath, String metaUrl,
                         String languageCode, String metaData) {
        ContentValues values = new ContentValues();
        values.put("media_id", mediaId);
        values.put("uri", uri);
        values.put("file_path", filePath);
        values.put("meta_url", metaUrl);
        values.put("language_code", languageCode);
        values.put("meta_data", metaData);
        insert("pre_cache_album_art", values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public int getEntryCount() {
        // queryNumEntries returns a long; the cast assumes the count fits in an int.
        return (int) DatabaseUtils.queryNumEntries(dbHelper.getReadableDatabase(), "pre_cache_album_art");
    }

    /**
     * Removes the oldest entry and its poster file. The file is kept when another entry still uses
     * it.
     */
    public void evictOldest(Context context) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            long id;
            String filePath;
            // The lowest _id is taken as the oldest entry.
            try (Cursor cursor = db.query("pre_cache_album_art", new String[]{"_id", "file_path"},
                    null, null, null, null, "_id", "1")) {
                if (!cursor.moveToFirst()) {
                    return;
                }
                id = cursor.getLong(0);
                filePath = cursor.getString(1);
            }
            // The row is deleted first, so the count below sees only the remaining entries that
            // share the file.
            db.delete("pre_cache_album_art", "_id=?", new String[]{String.valueOf(id)});
            if (filePath == null || DatabaseUtils.queryNumEntries(db, "pre_cache_album_art",
                    "file_path=?", new String[]{filePath}) > 0) {
                return;
            }
            File poster = new File(filePath);
            // A path that is not a regular file is skipped quietly; only a failed delete of an
            // existing file is logged.
            if (poster.isFile() && !poster.delete()) {
                VdoUtils.logError(TAG, "could not delete " + poster);
            }
        } catch (SQLiteException e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Removes every entry; the poster files stay on disk.
     */
    public void clear() {
        deleteWhere("pre_cache_album_art", null, null);
    }

    // ------------ helpers

    private String queryString(String table, String column, String keyColumn, String key) {
        // A null key returns null without opening the database.
        if (key == null) {
            return null;
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Only the key value is bound. Table and column names are concatenated, so they must come
        // from this class.
        try (Cursor cursor = db.query(table, new String[]{column}, keyColumn + "=?",
                new String[]{key}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** Inserts a row; an existing row of the same key is handled as conflictAlgorithm says. */
    private void insert(String table, ContentValues values, int conflictAlgorithm) {
        try {
            dbHelper.getWritableDatabase().insertWithOnConflict(table, null, values, conflictAlgorithm);
        } catch (SQLiteException e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }
    }

    /** Updates the rows whose keyColumn equals key. */
    private void updateWhere(String table, ContentValues values, String keyColumn, String key) {
        try {
            dbHelper.getWritableDatabase().update(table, values, keyColumn + "=?", new String[]{key});
        } catch (SQLiteException e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Deletes the rows whose keyColumn equals key, or all rows when keyColumn is null.
     */
    private void deleteWhere(String table, String keyColumn, String key) {
        // A null key with a key column deletes nothing, instead of passing null as the bound
        // argument.
        if (keyColumn != null && key == null) {
            return;
        }
        try {
            dbHelper.getWritableDatabase().delete(table, keyColumn == null ? null : keyColumn + "=?",
                    keyColumn == null ? null : new String[]{key});
        } catch (SQLiteException e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }
    }
}
