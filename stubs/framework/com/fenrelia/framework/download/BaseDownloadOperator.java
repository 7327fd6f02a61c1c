/*
 * Stand-in for the maker's framework (com.fenrelia.framework), which no registry serves: written
 * from this SDK's callers, with only the members that they use.
 */
package com.fenrelia.framework.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.fenrelia.framework.common.db.BaseDbHelper;
import com.kugou.download.DownloadFile;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored downloads, one row a download key.
 */
public class BaseDownloadOperator {

    private static final String TABLE = "download";

    private final SQLiteDatabase db;

    public BaseDownloadOperator(Context context) {
        db = new BaseDbHelper(context) {
            @Override
            protected String getDatabaseName() {
                return "download.db";
            }

            @Override
            protected int getDatabaseVersion() {
                return 1;
            }

            @Override
            protected void onDatabaseCreate(SQLiteDatabase db) {
                db.execSQL("create table if not exists " + TABLE + " (_id integer primary key autoincrement, key text unique,"
                        + " resUrl text, filePath text, fileName text, mimeType text, fileSize integer,"
                        + " haveRead integer, state integer, classid integer,"
                        + " ext1 text, ext2 text, ext3 text, ext4 text, ext5 text, ext6 text)");
            }

            @Override
            protected void onDatabaseUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }

    public List<DownloadFile> query(String selection, String[] selectionArgs, String orderBy) {
        List<DownloadFile> files = new ArrayList<DownloadFile>();
        Cursor cursor = db.query(TABLE, null, selection, selectionArgs, null, null, orderBy);
        while (cursor.moveToNext()) {
            DownloadFile file = new DownloadFile();
            DatabaseUtils.cursorRowToContentValues(cursor, file.getValues());
            file.getValues().remove("_id");
            file.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            files.add(file);
        }
        cursor.close();
        return files;
    }

    /**
     * The first match, or null.
     */
    public DownloadFile query(String selection, String[] selectionArgs) {
        List<DownloadFile> files = query(selection, selectionArgs, null);
        return files.isEmpty() ? null : files.get(0);
    }

    public DownloadFile query(String key) {
        return query("key = ?", new String[] {key});
    }

    public int update(ContentValues values, String selection, String[] selectionArgs) {
        return db.update(TABLE, values, selection, selectionArgs);
    }

    public int delete(String selection, String[] selectionArgs) {
        return db.delete(TABLE, selection, selectionArgs);
    }

    /**
     * Every download of the class that has not finished.
     */
    public List<DownloadFile> getDownloadingFiles(int classId) {
        return query("classid = ? and state <> 5", new String[] {String.valueOf(classId)}, "_id");
    }

    public List<DownloadFile> getDownloadedFiles(int classId) {
        return query("classid = ? and state = 5", new String[] {String.valueOf(classId)}, "_id");
    }

    /**
     * Stores a download under its key, replacing an earlier one, and sets its id.
     */
    void save(DownloadFile file) {
        file.setId(db.insertWithOnConflict(TABLE, null, file.getValues(), SQLiteDatabase.CONFLICT_REPLACE));
    }

    void update(DownloadFile file) {
        update(file.getValues(), "_id = ?", new String[] {String.valueOf(file.getId())});
    }
}
