/*
 * Defines and migrates the SQLite schema of the offline-download store, kept in the file
 * vdo_offline.db at schema version 9. SQLiteOpenHelper calls onCreate when the file does not
 * exist, which creates all nine tables in their current shape, and calls onUpgrade when the stored
 * version is lower. In onUpgrade the stored version picks exactly one branch. Each branch runs all
 * of its own statements and does not fall through to later branches. The four ALTER statements are
 * held in fields so that several branches can share them.
 */
package com.ralronia.aegis.core.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralronia.aegis.core.util.VdoUtils;

public final class OfflineDbHelper extends SQLiteOpenHelper {
	/**
	 * Each of these four fields holds one ALTER TABLE ADD COLUMN statement that only onUpgrade
	 * reads. SQLite rejects ADD COLUMN for a column that already exists, so each statement can
	 * succeed at most once against a given table.
	 */
	private String sqlAddLastPlayedAt;
	private String sqlAddCrashData;
	private String sqlAddSdkVersion;
	private String sqlAddIsHandled;

	public OfflineDbHelper(Context context) {
		// The framework compares 9 with the version stored in the file. A lower stored number
		// leads to onUpgrade(db, stored, 9), and a higher one reaches the default onDowngrade,
		// which throws. The null factory selects the default cursors.
		super(context, "vdo_offline.db", null, 9);
		// Only the version 3 branch runs this, where auto_resume already exists without
		// last_played_at.
		this.sqlAddLastPlayedAt = "ALTER TABLE auto_resume ADD COLUMN last_played_at INTEGER";
		// Only the version 5 branch runs this. From version 6 on, crash_log already has
		// crash_data, so that branch adds just the two columns below.
		this.sqlAddCrashData = "ALTER TABLE crash_log ADD COLUMN crash_data TEXT";
		this.sqlAddSdkVersion = "ALTER TABLE crash_log ADD COLUMN sdk_version TEXT";
		this.sqlAddIsHandled = "ALTER TABLE crash_log ADD COLUMN is_handled INTEGER";
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		VdoUtils.logInfo("db", "create");
		// Only sessions, auto_resume, deletion_entry, usage_log (keyed by hash), media_item_detail
		// and pre_cache_album_art have UNIQUE keys. offline_vdos, vdo_queue and crash_log accept
		// repeated values.
		db.execSQL("CREATE TABLE offline_vdos (_id INTEGER PRIMARY KEY,mediaId TEXT,filePath TEXT,mtype TEXT,manifest TEXT,posters TEXT,title TEXT,description TEXT,durationMs INTEGER,cancelled INTEGER,deleted INTEGER,downloadStatus INTEGER,dlspec TEXT,dlIdentifiers TEXT,status INTEGER,reason INTEGER,error TEXT,mobileReso INTEGER,keyId TEXT,extras TEXT,totalSize INTEGER,bytesDownloaded INTEGER,downloadPercent INTEGER,lastModTime TEXT,log TEXT )");
		db.execSQL("CREATE TABLE vdo_queue (_id INTEGER PRIMARY KEY,mediaId TEXT,cancelled INTEGER,deleted INTEGER,dlspec TEXT,timeAdded TEXT,extras TEXT )");
		db.execSQL("CREATE TABLE sessions (_id INTEGER PRIMARY KEY,mediaId TEXT,sessionId TEXT, UNIQUE(mediaId) )");
		db.execSQL("CREATE TABLE auto_resume (_id INTEGER PRIMARY KEY,mediaId TEXT,position TEXT,last_played_at TEXT, UNIQUE(mediaId) )");
		db.execSQL("CREATE TABLE deletion_entry (_id INTEGER PRIMARY KEY,mediaId TEXT,canDelete INTEGER, UNIQUE(mediaId) )");
		db.execSQL("CREATE TABLE usage_log (_id INTEGER PRIMARY KEY,hash INTEGER,method_name TEXT,class_name INTEGER,count INTEGER DEFAULT 0,is_updated INTEGER DEFAULT 0, UNIQUE(hash) )");
		db.execSQL("CREATE TABLE crash_log (_id INTEGER PRIMARY KEY,stacktrace TEXT,crash_data TEXT,timestamp TEXT,sdk_version TEXT,is_handled INTEGER DEFAULT 0 )");
		db.execSQL("CREATE TABLE media_item_detail (_id INTEGER PRIMARY KEY,media_Id TEXT,cs_session_id TEXT,meta_data TEXT,b64Annotations TEXT, UNIQUE(media_Id) )");
		// Only this table uses AUTOINCREMENT, so its _id values are never reused after deletes.
		// The other tables use a plain INTEGER PRIMARY KEY, which may hand out a freed highest id
		// again.
		db.execSQL("CREATE TABLE pre_cache_album_art (_id INTEGER PRIMARY KEY AUTOINCREMENT,media_id TEXT UNIQUE,uri TEXT,file_path TEXT,meta_url TEXT,language_code TEXT,meta_data TEXT )");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		VdoUtils.logInfo("db", "upgrade");
		// Every check uses ==, so at most one branch runs per upgrade, and a stored version
		// outside 1 to 8 runs none. Moving from 8 to 9 only adds pre_cache_album_art.
		if (oldVersion == 8) {
			db.execSQL("CREATE TABLE pre_cache_album_art (_id INTEGER PRIMARY KEY AUTOINCREMENT,media_id TEXT UNIQUE,uri TEXT,file_path TEXT,meta_url TEXT,language_code TEXT,meta_data TEXT )");
		}
		// A version 7 store lacks both media_item_detail and pre_cache_album_art.
		if (oldVersion == 7) {
			db.execSQL("CREATE TABLE media_item_detail (_id INTEGER PRIMARY KEY,media_Id TEXT,cs_session_id TEXT,meta_data TEXT,b64Annotations TEXT, UNIQUE(media_Id) )");
			db.execSQL("CREATE TABLE pre_cache_album_art (_id INTEGER PRIMARY KEY AUTOINCREMENT,media_id TEXT UNIQUE,uri TEXT,file_path TEXT,meta_url TEXT,language_code TEXT,meta_data TEXT )");
		}
		// At version 6, crash_log exists but lacks sdk_version and is_handled. Existing crash rows
		// read NULL in both new columns because the ALTERs give no DEFAULT.
		if (oldVersion == 6) {
			db.execSQL("CREATE TABLE media_item_detail (_id INTEGER PRIMARY KEY,media_Id TEXT,cs_session_id TEXT,meta_data TEXT,b64Annotations TEXT, UNIQUE(media_Id) )");
			db.execSQL(this.sqlAddSdkVersion);
			db.execSQL(this.sqlAddIsHandled);
			db.execSQL("CREATE TABLE pre_cache_album_art (_id INTEGER PRIMARY KEY AUTOINCREMENT,media_id TEXT UNIQUE,uri TEXT,file_path TEXT,meta_url TEXT,language_code TEXT,meta_data TEXT )");
		}
		if (oldVersion == 5) {
			db.execSQL("CREATE TABLE media_item_detail (_id INTEGER PRIMARY KEY,media_Id TEXT,cs_session_id TEXT,meta_data TEXT,b64Annotations TEXT, UNIQUE(media_Id) )");
			db.execSQL(this.sqlAddCrashData);
			db.execSQL(this.sqlAddSdkVersion);
			db.execSQL(this.sqlAddIsHandled);
			db.execSQL("CREATE TABLE pre_cache_album_art (_id INTEGER PRIMARY KEY AUTOINCREMENT,media_id TEXT UNIQUE,uri TEXT,file_path TEXT,meta_url TEXT,language_code TEXT,meta_data TEXT )");
		}
		// Here usage_log and crash_log are created in their full current shape, so none of the
		// crash_log ALTERs are needed.
		if (oldVersion == 4) {
			db.execSQL("CREATE TABLE usage_log (_id INTEGER PRIMARY KEY,hash INTEGER,method_name TEXT,class_name INTEGER,count INTEGER DEFAULT 0,is_updated INTEGER DEFAULT 0, UNIQUE(hash) )");
			db.execSQL("CREATE TABLE crash_log (_id INTEGER PRIMARY KEY,stacktrace TEXT,crash_data TEXT,timestamp TEXT,sdk_version TEXT,is_handled INTEGER DEFAULT 0 )");
			db.execSQL("CREATE TABLE media_item_detail (_id INTEGER PRIMARY KEY,media_Id TEXT,cs_session_id TEXT,meta_data TEXT,b64Annotations TEXT, UNIQUE(media_Id) )");
			db.execSQL("CREATE TABLE pre_cache_album_art (_id INTEGER PRIMARY KEY AUTOINCREMENT,media_id TEXT UNIQUE,uri TEXT,file_path TEXT,meta_url TEXT,language_code TEXT,meta_data TEXT )");
		}
		// At version 3, auto_resume exists and only gains last_played_at, while deletion_entry and
		// every later table are created.
		if (oldVersion == 3) {
			db.execSQL("CREATE TABLE deletion_entry (_id INTEGER PRIMARY KEY,mediaId TEXT,canDelete INTEGER, UNIQUE(mediaId) )");
			db.execSQL(this.sqlAddLastPlayedAt);
			db.execSQL("CREATE TABLE usage_log (_id INTEGER PRIMARY KEY,hash INTEGER,method_name TEXT,class_name INTEGER,count INTEGER DEFAULT 0,is_updated INTEGER DEFAULT 0, UNIQUE(hash) )");
			db.execSQL("CREATE TABLE crash_log (_id INTEGER PRIMARY KEY,stacktrace TEXT,crash_data TEXT,timestamp TEXT,sdk_version TEXT,is_handled INTEGER DEFAULT 0 )");
			db.execSQL("CREATE TABLE media_item_detail (_id INTEGER PRIMARY KEY,media_Id TEXT,cs_session_id TEXT,meta_data TEXT,b64Annotations TEXT, UNIQUE(media_Id) )");
			db.execSQL("CREATE TABLE pre_cache_album_art (_id INTEGER PRIMARY KEY AUTOINCREMENT,media_id TEXT UNIQUE,uri TEXT,file_path TEXT,meta_url TEXT,language_code TEXT,meta_data TEXT )");
		}
		// At version 2, auto_resume is created with last_played_at already in it, so the ALTER is
		// skipped.
		if (oldVersion == 2) {
			db.execSQL("CREATE TABLE deletion_entry (_id INTEGER PRIMARY KEY,mediaId TEXT,canDelete INTEGER, UNIQUE(mediaId) )");
			db.execSQL("CREATE TABLE auto_resume (_id INTEGER PRIMARY KEY,mediaId TEXT,position TEXT,last_played_at TEXT, UNIQUE(mediaId) )");
			db.execSQL("CREATE TABLE usage_log (_id INTEGER PRIMARY KEY,hash INTEGER,method_name TEXT,class_name INTEGER,count INTEGER DEFAULT 0,is_updated INTEGER DEFAULT 0, UNIQUE(hash) )");
			db.execSQL("CREATE TABLE crash_log (_id INTEGER PRIMARY KEY,stacktrace TEXT,crash_data TEXT,timestamp TEXT,sdk_version TEXT,is_handled INTEGER DEFAULT 0 )");
			db.execSQL("CREATE TABLE media_item_detail (_id INTEGER PRIMARY KEY,media_Id TEXT,cs_session_id TEXT,meta_data TEXT,b64Annotations TEXT, UNIQUE(media_Id) )");
			db.execSQL("CREATE TABLE pre_cache_album_art (_id INTEGER PRIMARY KEY AUTOINCREMENT,media_id TEXT UNIQUE,uri TEXT,file_path TEXT,meta_url TEXT,language_code TEXT,meta_data TEXT )");
		}
		// This branch also creates sessions. No branch creates offline_vdos or vdo_queue, so both
		// must already exist in any upgraded file.
		if (oldVersion == 1) {
			db.execSQL("CREATE TABLE deletion_entry (_id INTEGER PRIMARY KEY,mediaId TEXT,canDelete INTEGER, UNIQUE(mediaId) )");
			db.execSQL("CREATE TABLE auto_resume (_id INTEGER PRIMARY KEY,mediaId TEXT,position TEXT,last_played_at TEXT, UNIQUE(mediaId) )");
			db.execSQL("CREATE TABLE sessions (_id INTEGER PRIMARY KEY,mediaId TEXT,sessionId TEXT, UNIQUE(mediaId) )");
			db.execSQL("CREATE TABLE usage_log (_id INTEGER PRIMARY KEY,hash INTEGER,method_name TEXT,class_name INTEGER,count INTEGER DEFAULT 0,is_updated INTEGER DEFAULT 0, UNIQUE(hash) )");
			db.execSQL("CREATE TABLE crash_log (_id INTEGER PRIMARY KEY,stacktrace TEXT,crash_data TEXT,timestamp TEXT,sdk_version TEXT,is_handled INTEGER DEFAULT 0 )");
			db.execSQL("CREATE TABLE media_item_detail (_id INTEGER PRIMARY KEY,media_Id TEXT,cs_session_id TEXT,meta_data TEXT,b64Annotations TEXT, UNIQUE(media_Id) )");
			db.execSQL("CREATE TABLE pre_cache_album_art (_id INTEGER PRIMARY KEY AUTOINCREMENT,media_id TEXT UNIQUE,uri TEXT,file_path TEXT,meta_url TEXT,language_code TEXT,meta_data TEXT )");
		}
	}
}
