/*
 * Wraps a Context so that database files are placed under AppCenterManager's score path on
 * external storage instead of the app's private database folder. getDatabasePath builds the file
 * path and creates the file when it is missing. Both openOrCreateDatabase overloads open that file
 * directly.
 */
package com.fenrelia.appcenter.task.storage;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import com.fenrelia.appcenter.common.AppCenterManager;
import com.fenrelia.appcenter.download2.FileUtil;
import com.fenrelia.appcenter.download2.StorageUtil;

import java.io.File;

public class SdCardDbContext extends ContextWrapper {

	public SdCardDbContext(Context base) {
		super(base);
	}

	public File getDatabasePath(String name) {
		if (!StorageUtil.hasExternalStorage()) {
			// With no external storage, callers get null instead of a path.
			return null;
		}
		String path = AppCenterManager.getInstance().getScorePath();
		// The name is appended with no separator, so the score path must end in one, e.g. a path
		// ending in "score/" gives "score/scorewall.db".
		String filePath = path + name;
		File file = new File(filePath);
		if (!FileUtil.isFileExists(filePath)) {
			FileUtil.createFile(filePath, true);
		}
		return file;
	}

	public SQLiteDatabase openOrCreateDatabase(String name, int mode,
			SQLiteDatabase.CursorFactory factory) {
		// Mode and factory are ignored. Any exception while opening is printed and null is
		// returned.
		SQLiteDatabase result = null;
		try {
			result = SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name),
					null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public SQLiteDatabase openOrCreateDatabase(String name,
                                               int mode, SQLiteDatabase.CursorFactory factory,
                                               DatabaseErrorHandler errorHandler) {
		// Works like the overload above; the error handler is ignored too.
		SQLiteDatabase result = null;
		try {
			result = SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name),
					null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
