/*
 * Button that starts, pauses, resumes, installs or launches one app download, depending on the tag
 * of the clicked view, which holds an AppInfo or a DownloadFile record. Both tag types are turned
 * into download parameters and handled by a single performClick, and updateState picks a
 * background selector from the same tag. It registers itself as its own click listener, and other
 * views can call onClick with their own tagged view.
 */
package com.fenrelia.appcenter.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.kugou.download.DownloadFile;
import com.kugou.download.manager.ParamsWrapper;
import com.fenrelia.appcenter.common.AppCenterManager;
import com.fenrelia.appcenter.download.DownloadInfoOperator;
import com.fenrelia.appcenter.stats.StatsReporter;
import com.fenrelia.appcenter.entity.AppInfo;
import com.fenrelia.appcenter.download2.DeviceInfo;
import com.fenrelia.appcenter.download2.DownloadHelper;
import com.fenrelia.appcenter.download2.FileUtil;
import com.fenrelia.appcenter.download2.InstallHelper;
import com.fenrelia.appcenter.download2.ResourceUtil;
import com.fenrelia.framework.download.DownloadServiceUtil;

public class MagicButton extends Button implements View.OnClickListener {
    public static final int CHECK_SIMPLE = 1;
    public static final int CHECK_STRICT = 2;

    public MagicButton(Context context) {
        this(context, null);
    }

    public MagicButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MagicButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Reads the tag of the passed view, not this button's; a null tag or any other type does
        // nothing.
        Object obj = v.getTag();
        if (obj != null) {
            if (obj instanceof AppInfo) {
                AppInfo app = (AppInfo) obj;
                ParamsWrapper pw = DownloadHelper.createParams(app);
                performClick(pw);
            } else if (obj instanceof DownloadFile) {
                DownloadFile file = (DownloadFile) obj;
                ParamsWrapper pw = DownloadHelper.createParamsFromFile(file);
                performClick(pw);
            }
        }
    }

    private void performClick(ParamsWrapper pw) {
        String key = pw.getKey();
        // A running or queued download is cancelled, which is how this button pauses; a later
        // click finds neither and restarts it.
        if (DownloadServiceUtil.isDownloading(key)
                || DownloadServiceUtil.isInWaittingQueue(key)) {
            DownloadHelper.cancelDownload(key);
        } else {// 未下载，或暂停
            Context context = getContext();
            // The package name is carried in ext2 of the parameters.
            String packageName = pw.getExt2();
            boolean isInstall = DeviceInfo
                    .isAppInstalled(context, packageName);
            if (isInstall) {
                DeviceInfo
                        .launchApp(context, packageName);
                // Reports the launch with the current game id, ext6 of the parameters and the
                // string "3".
                StatsReporter.sendIntegralTransfer(context, AppCenterManager.getGameId() + "", pw.getExt6(), "3");
            } else {
                boolean isDownloadFinish = false;
                DownloadFile file = DownloadInfoOperator.getInstance().query(key);
                if (file != null) {
                    int state = file.getState();
                    // Finished means state 5 with the file still on disk; the file is then
                    // installed instead of downloaded again.
                    if (state == 5) {
                        isDownloadFinish = FileUtil.isFileExists(file.getFilePath());
                    }
                }
                if (isDownloadFinish) {
                    String filePath = file.getFilePath();
                    InstallHelper.getInstance().installFile(filePath);
                } else {
                    // Clears the finished flag for the key before restarting, so updateState falls
                    // back to the start background if this download stops before something marks
                    // it finished again.
                    DownloadHelper.setDownloadFinished(key, false);
                    DownloadHelper.startDownload(pw, null);
                }
            }
        }
    }

    /**
     * Picks the background by priority: installed app, then a running or queued download, then an
     * install in progress, then a finished download, and otherwise start. With a null or unknown
     * tag, the key and package name stay null and are passed on as they are.
     */
    public void updateState() {
        String key = null;
        String packageName = null;
        Object obj = getTag();
        if (obj != null) {
            if (obj instanceof AppInfo) {
                AppInfo app = (AppInfo) obj;
                key = app.getDownloadFileKey();
                packageName = app.getPackageName();
            } else if (obj instanceof DownloadFile) {
                DownloadFile file = (DownloadFile) obj;
                key = file.getKey();
                packageName = file.getExt2();
            }
        }

        boolean isInstall = DeviceInfo
                .isAppInstalled(getContext(), packageName);
        if (isInstall) {
            setBackgroundResource(ResourceUtil.getDrawableId(getContext(),
                    "ac_selector_download_open"));
        } else {
            // The queue is checked only when nothing is running.
            boolean isDownloading = DownloadServiceUtil.isDownloading(key);
            boolean isInWaitingQueue = false;
            if (!isDownloading) {
                isInWaitingQueue = DownloadServiceUtil.isInWaittingQueue(key);
            }
            if (isDownloading || isInWaitingQueue) {
                setBackgroundResource(ResourceUtil.getDrawableId(getContext(),
                        "ac_selector_download_pause"));
            } else {
                if (InstallHelper.getInstance().isInstalling(packageName)) {
                    setBackgroundResource(ResourceUtil.getDrawableId(getContext(),
                            "ac_selector_download_install"));
                } else {
                    if (DownloadHelper.isDownloadFinished(key)) {
                        setBackgroundResource(ResourceUtil.getDrawableId(getContext(),
                                "ac_selector_download_install"));
                    } else {
                        setBackgroundResource(ResourceUtil.getDrawableId(getContext(),
                                "ac_selector_download_start"));
                    }
                }
            }
        }
    }
}
