/*
 * Holds one row of the download_record table: source and target game ids, user name, download time
 * text and a request state flag. DownloadRecordDao maps it to and from columns, and TaskManager
 * reads and updates it.
 */
package com.fenrelia.appcenter.task.storage;

import java.io.Serializable;

public class DownloadRecord implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String fromGameId;
	private String toGameId;
	/**
	 * TaskManager also writes 2 here after a "-2" reply. Only 0 makes start schedule a notice.
	 */
	private int isRequested; //0为未请求 ； 1为已请求
	private String downloadedTime;
	private String userName;
	
	public DownloadRecord() {
		
	}

	public String getFromGameId() {
		return fromGameId;
	}

	public void setFromGameId(String fromGameId) {
		this.fromGameId = fromGameId;
	}

	public String getToGameId() {
		return toGameId;
	}

	public void setToGameId(String toGameId) {
		this.toGameId = toGameId;
	}

	public int getIsRequested() {
		return isRequested;
	}

	public void setIsRequested(int isRequested) {
		this.isRequested = isRequested;
	}

	public String getDownloadedTime() {
		return downloadedTime;
	}

	public void setDownloadedTime(String downloadedTime) {
		this.downloadedTime = downloadedTime;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
	

}
