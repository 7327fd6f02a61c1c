/*
 * Describes the scorewall.db database for BaseDbHelper: its name, its version and the schema of
 * the download_record table. onDatabaseCreate builds the one table, whose columns match the
 * DownloadRecord fields. onDatabaseUpgrade does nothing.
 */
package com.fenrelia.appcenter.task.storage;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.fenrelia.framework.common.db.BaseDbHelper;

public class ScoreWallDbHelper extends BaseDbHelper {
	
	/**
	 * Public and mutable; getDatabaseVersion reads it on each call.
	 */
	public static int version = 1;
	
	public ScoreWallDbHelper(Context context) {
		super(context);
	}
	
	@Override
	protected String getDatabaseName() {
		return "scorewall.db";
	}
	
	@Override
	protected int getDatabaseVersion() {
		return version;
	}
	
	@Override
	protected void onDatabaseCreate(SQLiteDatabase db) {
			try {
				// to_gameid has no unique constraint or index, so duplicate target ids are
				// allowed. If creation fails, the error is only printed.
				db.execSQL("create table if not exists download_record(" +
						"_id integer primary key autoincrement," +
						"user_name text," +
						"from_gameid text," +
						"to_gameid text," +
						"is_requested integer," +
						"downloaded_time text)");
			} catch (SQLException se) {
				se.printStackTrace();
			}
		
	}
	
	@Override
	protected void onDatabaseUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
	}

}
