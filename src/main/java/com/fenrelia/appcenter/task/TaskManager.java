/*
 * Schedules a one-time award notice for the current game from a stored download record, then saves
 * the server's answer. start looks up the record whose to-game id is the current game id. If that
 * record has not been requested yet, a short-lived thread sets up a Timer that fires once after
 * five minutes. The timer task calls the award notice API, writes the result back through
 * DownloadRecordDao and, on success, broadcasts to the game the record came from. The timer and
 * task are kept in instance fields so stop can cancel a pending notice.
 */
package com.fenrelia.appcenter.task;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.fenrelia.appcenter.common.AppCenterManager;
import com.fenrelia.appcenter.task.network.AwardNoticeApi;
import com.fenrelia.appcenter.task.storage.DownloadRecordDao;
import com.fenrelia.appcenter.task.storage.DownloadRecord;

import java.util.Timer;
import java.util.TimerTask;

public class TaskManager {
	
	/**
	 * Replaced with the application context on every getInstance call, so the timer task never
	 * holds on to an activity.
	 */
	private static Context appContext = null;
	private static TaskManager instance = null;
	
	Timer timer;
	TimerTask timerTask;
	
	private TaskManager() {

	}
	
	public static TaskManager getInstance(Context context) {
		appContext = context.getApplicationContext();
		if(instance == null) {
			instance = new TaskManager();
		}
		return instance;
	}
	
	/**
	 * Only a record with isRequested 0 is scheduled; records marked 1 or 2 are left alone. Any
	 * exception from the lookup is printed and swallowed.
	 */
	public void start() {
		try {
			String toGameId = AppCenterManager.getGameId() + "";
			DownloadRecord downloadRecord = DownloadRecordDao.getInstance(appContext).queryByToGameId(toGameId);
			if(downloadRecord != null && downloadRecord.getIsRequested() == 0) {
				scheduleTask(downloadRecord);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void scheduleTask(final DownloadRecord record) {
		new Thread() {
			public void run() {
				timer = new Timer();
				timerTask = new TimerTask() {
					public void run() {
						final String fromGameId = record.getFromGameId();
						String userName = record.getUserName();
						String code = requestTaskCode(fromGameId, userName);
						// A code of "0" marks the record 1 and broadcasts, and "-2" marks it 2.
						// Any other code, including the fallback "66", leaves it at 0, so the next
						// start schedules it again.
						if(code.equals("0")) {
							//记录到数据库
							record.setIsRequested(1);	
							// The update is keyed by the record's to-game id, so every row for the
							// current game gets this state.
							DownloadRecordDao.getInstance(appContext).update(record);
							
							//发送广播
							Intent intent = new Intent("com.fenrelia.sdk_action" + record.getFromGameId().trim());
							intent.putExtra("username", userName);
							appContext.sendBroadcast(intent);
						} else if (code.equals("-2")) {
							record.setIsRequested(2);	
							DownloadRecordDao.getInstance(appContext).update(record);
						}
					};
				};
				// 300000 ms is five minutes, and the task runs once, not repeatedly.
				timer.schedule(timerTask, 300000);
			};
		}.start();
	}
	
	private String requestTaskCode(String fromGameId, String userName) {
		int merchantId = AppCenterManager.getMerchantId();
		long appId = AppCenterManager.getAppId();
		int channelId = AppCenterManager.getChannelId();
		int serverId = AppCenterManager.getServerId();
		String appKey = AppCenterManager.getAppKey();
		
		AwardNoticeApi api = new AwardNoticeApi();
		AwardNoticeApi.AwardNoticeResponse response = api.requestAwardNotice(merchantId, appId, channelId, fromGameId, serverId, userName, appKey);
		if(response != null && !TextUtils.isEmpty(response.getCode())) {
			return response.getCode();
		}
		// Returned when the call threw AppException (null response) or the reply carried no code.
		// It matches neither branch in the timer task.
		return "66";
	}
	
	public void stop() {
		if (timer != null) {
			// Timer.cancel discards the pending task. The fields are nulled so a second stop does
			// nothing.
			timer.cancel();
			timer = null;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}

}
