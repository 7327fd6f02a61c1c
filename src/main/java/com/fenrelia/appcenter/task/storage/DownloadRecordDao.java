/*
 * Stores and reads DownloadRecord rows in the download_record table through one shared writable
 * SQLiteDatabase. The single instance opens the database on first use via ScoreWallDbHelper and
 * SdCardDbContext, so the file lives under the score path on external storage. Later getInstance
 * calls ignore their context. Records are located by to_gameid only, and close drops the instance
 * so the next getInstance reopens the database.
 */
package com.fenrelia.appcenter.task.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;

public class DownloadRecordDao {

	private static DownloadRecordDao instance = null;
	SQLiteDatabase db = null;
	
	private DownloadRecordDao(Context context) {
		ScoreWallDbHelper helper = new ScoreWallDbHelper(new SdCardDbContext(context));
		// Opened once here, and every method below uses this handle.
		db = helper.getWritableDatabase();
	}
	
	public static DownloadRecordDao getInstance(Context context) {
		if(instance == null) {
			instance = new DownloadRecordDao(context);
		}
		return instance;
	}
	
	/**
	 * There is no uniqueness check: inserting twice for the same to-game id gives two rows, and
	 * queryByToGameId then returns only the first.
	 */
	public void insert(DownloadRecord record) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("from_gameid", record.getFromGameId());
			cv.put("to_gameid", record.getToGameId());
			cv.put("is_requested", record.getIsRequested());
			cv.put("downloaded_time", record.getDownloadedTime());
			cv.put("user_name", record.getUserName());
			db.insert("download_record", null, cv);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public long update(DownloadRecord record) {
		long res = 0;
		try {
			ContentValues cv = new ContentValues();
			cv.put("from_gameid", record.getFromGameId());
			cv.put("to_gameid", record.getToGameId());
			cv.put("is_requested", record.getIsRequested());
			cv.put("downloaded_time", record.getDownloadedTime());
			cv.put("user_name", record.getUserName());
			// Every row whose to_gameid matches is overwritten with this record's fields,
			// including from_gameid. Returns the number of rows changed, or 0 if the update threw.
			res = db.update("download_record", cv, "to_gameid = ?", 
					new String[] { record.getToGameId() });
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Returns null for an empty id, no match, a null cursor or any exception. With several
	 * matches, only the first row the cursor yields is returned.
	 */
	public DownloadRecord queryByToGameId(String toGameId) {
		try {
			if(TextUtils.isEmpty(toGameId)) {
				return null;
			}
			Cursor cursor = db.query("download_record", null, "to_gameid = ?", new String[]{ toGameId }, null, null, null);
			ArrayList<DownloadRecord> data = new ArrayList<DownloadRecord>();
			if(cursor != null) {
				while(cursor.moveToNext()) {
					DownloadRecord record = new DownloadRecord();
					record.setFromGameId(cursor.getString(cursor.getColumnIndex("from_gameid")));
					record.setToGameId(cursor.getString(cursor.getColumnIndex("to_gameid")));
					record.setIsRequested(cursor.getInt(cursor.getColumnIndex("is_requested")));
					record.setDownloadedTime(cursor.getString(cursor.getColumnIndex("downloaded_time")));
					record.setUserName(cursor.getString(cursor.getColumnIndex("user_name")));
					data.add(record);
				}
				if(data.size() > 0) {
					if(cursor !=null ){
						cursor.close();
						cursor = null;
					}
					return data.get(0);
				} else {
					cursor.close();
					return null;
				}
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public void close() {
		if(db != null) {
			db.close();
			// instance is reset only when a handle existed. After close, the next getInstance
			// builds a new DAO and reopens the database.
			instance = null;
		}
	}
}
