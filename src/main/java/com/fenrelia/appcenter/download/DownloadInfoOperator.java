/*
 * Gives a shared access point to the download-record store kept by BaseDownloadOperator, and adds
 * an update that rewrites a record's file location fields by row id.
 */
package com.fenrelia.appcenter.download;

import android.content.ContentValues;
import android.content.Context;

import com.fenrelia.appcenter.common.AppCenterManager;
import com.fenrelia.framework.download.BaseDownloadOperator;

public class DownloadInfoOperator extends BaseDownloadOperator {
	private static DownloadInfoOperator instance;
	
	/**
	 * 构造方法
	 */
	public DownloadInfoOperator (Context context) {
		super(context);
	}
	
	/**
	 * 创建实例
	 */
	public static DownloadInfoOperator getInstance() {
		// Created lazily on the first call with the application context from AppCenterManager;
		// every later call returns the same object.
		if (instance == null) {
			instance = new DownloadInfoOperator(AppCenterManager.getInstance().getAppContext());
		}
		return instance;
	}
	
	/**
	 * 根据ID修改相对应的记录
	 * 
	 * @param downloadId
	 * @param filePath
	 * @param fileName
	 * @param extName
	 * @return
	 */
	public long updateFileInfo(long downloadId, String filePath, String fileName, String extName) {
		String selection = "_id = ? ";
		String[] selectionArgs = {String.valueOf(downloadId)};
		ContentValues cv = new ContentValues();
		cv.put("filePath", filePath);
		cv.put("fileName", fileName);
		// extName is stored in the mimeType column.
		cv.put("mimeType", extName);
		return super.update(cv, selection, selectionArgs);
	}
}
