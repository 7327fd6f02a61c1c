/*
 * Holds the app center's process-wide setup and reports download and install events as broadcasts.
 * init stores the host game's identifiers and display settings in static fields, builds the apks,
 * score and image folders under appFolder, binds the download service and starts the task manager.
 * When the service connects, onConnection attaches progressListener. For class-1 downloads that
 * listener sends stats events and renames a finished temp file. It then hands the file to
 * InstallHelper, records the download and rebroadcasts the state. installListener turns install
 * callbacks into broadcasts. init must run first, since appContext and the paths stay null until
 * then, and release stops downloads and unbinds.
 */
package com.fenrelia.appcenter.common;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.kugou.download.DownloadFile;
import com.kugou.download.IProgressListener;
import com.fenrelia.appcenter.download.DownloadInfoOperator;
import com.fenrelia.appcenter.download2.DownloadHelper;
import com.fenrelia.appcenter.download2.FileUtil;
import com.fenrelia.appcenter.download2.InstallHelper;
import com.fenrelia.appcenter.download2.StorageUtil;
import com.fenrelia.appcenter.stats.StatsReporter;
import com.fenrelia.appcenter.task.TaskManager;
import com.fenrelia.appcenter.task.storage.DownloadRecord;
import com.fenrelia.appcenter.task.storage.DownloadRecordDao;
import com.fenrelia.framework.download.DownloadService;
import com.fenrelia.framework.download.DownloadServiceUtil;

/**
 * 提供界面获取基础信息的一些静态方法
 * 
 */
public class AppCenterManager implements DownloadServiceUtil.OnDownloadServiceConnectionListener {

	/**
	 * One shared object, created on the first getInstance call and never cleared.
	 */
	private static AppCenterManager instance;
	/**
	 * Application context rather than the caller's, so holding it statically does not pin an
	 * Activity; it is null until init, which is why the toast handler checks it.
	 */
	private static Context appContext;

	private boolean initialized;

	// 文件夹及路径设置
	private String appFolder;
	/**
	 * Each path is the normalised appFolder plus a subfolder and ends with '/'.
	 */
	private String apksPath;
	private String scorePath;
	private String imagePath;
	private final String cacheDirName = "cache/";

	// 用户信息
	private String userName = "";

	// activity属性
	private static int activityOrientation = Configuration.ORIENTATION_PORTRAIT;
	/**
	 * Copied from init arguments and kept static, so the static getters work without an instance;
	 * before init they read 0, false or null, and orientation reads portrait.
	 */
	private static boolean fullScreen;
	private static int gameId;
	private static int channelId;
	private static int merchantId;
	private static long appId;
	private static int serverId;
	private static String sign;
	private static String appKey;
	private static int sdkVersionCode;
	private static int staticType = 0;

	// 下载服务连接令牌
	private DownloadServiceUtil.DownloadServiceToken serviceToken;

	public static int getStaticType() {
		return staticType;
	}

	private AppCenterManager() {
	};

	// 主线程使用的Handler
	private static Handler mainHandler = new Handler(Looper.getMainLooper()) {

		// Runs on the main looper, so showToast may be called from any thread; message 1 carries
		// the text in obj and other codes are ignored.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (appContext != null) {
					Toast.makeText(appContext, (String) msg.obj, Toast.LENGTH_SHORT).show();
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Posts to the main handler instead of showing directly; before init the message is dropped
	 * because appContext is null.
	 */
	public static void showToast(String str) {
		mainHandler.obtainMessage(1, str).sendToTarget();
	}

	/**
	 * Registered globally in onConnection, so it receives events for every download, but only
	 * classId 1 files are handled. Each handled code sends a stats event keyed by the target game
	 * id held in ext6.
	 */
	private final IProgressListener progressListener = new IProgressListener() {

		@Override
		public void onProgressChanged(DownloadFile downloadFile, int what) {
			String key = downloadFile.getKey();
			int classId = downloadFile.getClassId();
			if (classId == 1) {
				if (what == 1) {
					// For code 1 the last stats argument separates a new download ("1") from one
					// that is not new ("4").
					if (downloadFile.isNewDownload()) {
						StatsReporter.sendIntegralTransfer(appContext, getGameId() + "", downloadFile.getExt6(), "1");
					} else {
						StatsReporter.sendIntegralTransfer(appContext, getGameId() + "", downloadFile.getExt6(), "4");
					}
				}
				// 下载完成：去掉临时文件后缀并安装
				if (what == 5) {
					StatsReporter.sendIntegralTransfer(appContext, getGameId() + "", downloadFile.getExt6(), "6");
					String filePathTemp = downloadFile.getFilePath();
					String fileNameTemp = downloadFile.getFileName();
					// The download is written under a ".temp" name; e.g. "/x/apks/game.apk.temp"
					// becomes "/x/apks/game.apk". Only the trailing suffix is dropped.
					String filePathNew = filePathTemp.replaceAll("\\.temp$", "");
					String fileNameNew = fileNameTemp.replaceAll("\\.temp$", "");
					String fileType = FileUtil.getExtension(filePathNew);
					// If the rename fails, the stored path, finished flag and install are skipped,
					// but the download record below is still written and the state broadcast still
					// sent.
					boolean result = FileUtil.renameFile(filePathTemp, filePathNew);
					if (result) {
						downloadFile.setFilePath(filePathNew);
						downloadFile.setFileName(fileNameNew);
						long fileId = downloadFile.getId();
						// Persists the renamed path under the same id so later lookups find the
						// final file, not the temp one.
						DownloadInfoOperator.getInstance().updateFileInfo(fileId, filePathNew, fileNameNew, fileType);

						DownloadHelper.setDownloadFinished(key, true);

						InstallHelper.getInstance().installFile(downloadFile.getFilePath());
						StatsReporter.sendIntegralTransfer(appContext, getGameId() + "", downloadFile.getExt6(), "2");
					}

					String toGameId = downloadFile.getExt6();
					// Keeps one record per target game: an existing record for toGameId is left as
					// is, and an empty or null toGameId is never stored. Time is saved in whole
					// seconds, e.g. 12345 ms becomes "12".
					DownloadRecord record = DownloadRecordDao.getInstance(appContext).queryByToGameId(toGameId);
					if (record == null) {
						if (!TextUtils.isEmpty(toGameId)) {
							record = new DownloadRecord();
							record.setDownloadedTime(System.currentTimeMillis() / 1000 + "");
							record.setFromGameId(AppCenterManager.getGameId() + "");
							record.setIsRequested(0);
							record.setToGameId(toGameId);
							record.setUserName(AppCenterManager.getInstance().getUserName());

							DownloadRecordDao.getInstance(appContext).insert(record);
						}
					}

				}

				if (what == 4) {
					StatsReporter.sendIntegralTransfer(appContext, getGameId() + "", downloadFile.getExt6(), "5");
				}
				// Only these four codes are rebroadcast; state type 1 here versus 2 in onError
				// lets receivers tell progress from errors.
				if (what == 1 || what == 4
						|| what == 5 || what == 6) {
					Intent intent = DownloadHelper.createStateIntent(key, 1, what);
					intent.putExtra("classId", downloadFile.getClassId());
					appContext.sendBroadcast(intent);
				}
			}
		}

		@Override
		public void onError(DownloadFile downloadFile, int onErrorState) {
			String key = downloadFile.getKey();
			int classId = downloadFile.getClassId();

			if (classId == 1) {
				Intent intent = DownloadHelper.createStateIntent(key, 2, onErrorState);
				intent.putExtra("classId", classId);
				appContext.sendBroadcast(intent);
			}
		}
	};

	public static AppCenterManager getInstance() {
		if (instance == null) {
			instance = new AppCenterManager();
		}
		return instance;
	}

	/**
	 * Context and appFolder are required, otherwise a RuntimeException is thrown. initialized
	 * becomes true only after every step, so a throw leaves it false.
	 */
	public void init(Context context, String appFolder, int activityOrientation,
			boolean fullScreen, int gameId, int channelId,
			int merchantId, long appId, int serverId, String appKey,
			int sdkVersionCode, int staticType, String sign) {

		if (context == null) {
			throw new RuntimeException("context can't be null.");
		}
		if (appFolder == null) {
			throw new RuntimeException("appFolder can't be null.");
		}

		AppCenterManager.appContext = context.getApplicationContext();

		AppCenterManager.activityOrientation = activityOrientation;

		AppCenterManager.fullScreen = fullScreen;

		AppCenterManager.channelId = channelId;
		AppCenterManager.merchantId = merchantId;
		AppCenterManager.gameId = gameId;
		AppCenterManager.appId = appId;
		AppCenterManager.serverId = serverId;
		AppCenterManager.sdkVersionCode = sdkVersionCode;
		AppCenterManager.staticType = staticType;
		AppCenterManager.sign = sign;
		AppCenterManager.appKey = appKey;

		// Download states and InstallHelper are prepared before the service is bound at the end of
		// init.
		DownloadHelper.loadDownloadStates();

		InstallHelper.getInstance().init(appContext);
		InstallHelper.getInstance().setListener(installListener);

		// Normalises to a trailing slash so subfolder names can be appended directly; "/sd/ac" and
		// "/sd/ac/" both give "/sd/ac/apks/".
		if (appFolder.endsWith("/")) {
			this.appFolder = appFolder;
		} else {
			this.appFolder = appFolder + "/";
		}
		this.apksPath = this.appFolder + "apks/";
		this.scorePath = this.appFolder + "score/";
		this.imagePath = this.appFolder + cacheDirName + ".image/";
		// Folders are created only when external storage is present; otherwise the paths are still
		// set but may not exist on disk.
		if (StorageUtil.hasExternalStorage()) {
			if (!FileUtil.isFileExists(this.apksPath)) {
				FileUtil.createDir(this.apksPath);
			}
			if (!FileUtil.isFileExists(this.imagePath)) {
				FileUtil.createDir(this.imagePath);
			}
			if (!FileUtil.isFileExists(this.scorePath)) {
				FileUtil.createDir(this.scorePath);
			}
		}

		// progressListener is attached only in onConnection, once this binding reports a
		// connection, so no progress is handled before then.
		serviceToken = DownloadServiceUtil.bindToService(appContext, this);
		TaskManager.getInstance(appContext).start();
		this.initialized = true;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public static int getChannelId() {
		return channelId;
	}

	public static int getMerchantId() {
		return merchantId;
	}

	/**
	 * @return the gameId
	 */
	public static int getGameId() {
		return gameId;
	}

	/**
	 * @return the serverId
	 */
	public static int getServerId() {
		return serverId;
	}

	/**
	 * @return the appId
	 */
	public static long getAppId() {
		return appId;
	}

	public static String getSign() {
		return sign;
	}

	public static String getAppKey() {
		return appKey;
	}

	public static int getSdkVersionCode() {
		return sdkVersionCode;
	}

	/**
	 * 把所有下载任务都停止，然后解除绑定服务。
	 */
	public void release() {
		// The steps run in order inside one try, and a thrown exception skips the remaining steps
		// and is only printed.
		try {
			DownloadServiceUtil.stopAll();
			if (serviceToken != null) {
				DownloadServiceUtil.unbindFromService(serviceToken);
			}
			if (appContext != null) {
				appContext.stopService(new Intent(appContext, DownloadService.class));
			}
			DownloadRecordDao.getInstance(getAppContext()).close();

			TaskManager.getInstance(appContext).stop();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConnection() {
		// Runs on each connection, so a reconnect registers the same listener again.
		DownloadServiceUtil.setGolbalListener(progressListener);
	}

	/**
	 * Reads the static field, so it returns null until init has run.
	 */
	public Context getAppContext() {
		return this.appContext;
	}

	public String getApksPath() {
		return apksPath;
	}

	public String getScorePath() {
		return scorePath;
	}

	public String getImagePath() {
		return imagePath;
	}
	
	public boolean isAvailable() {
		return true;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * @return the activityOrientation
	 */
	public static int getActivityOrientation() {
		return activityOrientation;
	}

	/**
	 * @return the fullScreen
	 */
	public boolean isFullScreen() {
		return fullScreen;
	}

	/**
	 * Maps the three install callbacks onto one broadcast action with status 1 for start, 2 for
	 * success and 3 for failure; failureType is not forwarded.
	 */
	private InstallHelper.InstallListener installListener = new InstallHelper.InstallListener() {

		@Override
		public void onInstallStart(String key, String packageName, int versionCode) {
			Intent intent = InstallHelper.createResultIntent("com.fenrelia.appcenter.action.install_state_changed",
					1, packageName, versionCode, key);
			appContext.sendBroadcast(intent);
		}

		@Override
		public void onInstallSuccess(String key, String packageName, int versionCode) {
			Intent intent = InstallHelper.createResultIntent("com.fenrelia.appcenter.action.install_state_changed",
					2, packageName, versionCode, key);
			appContext.sendBroadcast(intent);
		}

		@Override
		public void onInstallFailure(String key, String packageName, int versionCode, int failureType) {
			Intent intent = InstallHelper.createResultIntent("com.fenrelia.appcenter.action.install_state_changed",
					3, packageName, versionCode, key);
			appContext.sendBroadcast(intent);
		}
	};
}
