/*
 * Wraps the download service for the app center. It keeps a static table of which download keys
 * have finished; the table is filled from the stored download records on a background thread and
 * updated through setDownloadFinished. startDownload checks network, storage and free space before
 * handing a ParamsWrapper to DownloadServiceUtil, and cancelDownload stops a running download or
 * removes a queued one. createParams turns an AppInfo into a ParamsWrapper, and
 * createParamsFromFile rebuilds one from a stored DownloadFile using the same ext slots. The
 * remaining methods build progress text, percentages, intents and sanitized APK paths.
 */
package com.fenrelia.appcenter.download2;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.kugou.download.DownloadFile;
import com.kugou.download.IProgressListener;
import com.kugou.download.manager.ParamsWrapper;
import com.fenrelia.appcenter.common.AppCenterManager;
import com.fenrelia.appcenter.download.DownloadInfoOperator;
import com.fenrelia.appcenter.entity.AppInfo;
import com.fenrelia.framework.download.DownloadServiceUtil;
import com.fenrelia.framework.http.NetWorkUtil;

import java.util.Hashtable;
import java.util.List;

/**
 * 下载帮助类
 */

public class DownloadHelper {

    //app apk下载完成与否状态缓存
    private static Hashtable<String, Boolean> finishedStates = new Hashtable<String, Boolean>();

    /**
     * Returns at once while the query runs on its own thread, so isDownloadFinished reports false
     * for keys that have not been loaded yet. Entries from the query replace any value already
     * held for the same key.
     */
    public static void loadDownloadStates() {
        //后台线程加载所有文件到内存备用
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Passing null for all three arguments asks the operator for every stored download
                // record.
                List<DownloadFile> fileList = DownloadInfoOperator.getInstance().query(null, null, null);

                if (null != fileList && fileList.size() > 0) {
                    for (DownloadFile downloadFile : fileList) {
                        // Only records whose state code equals 5 are stored as finished; every
                        // other state is stored as false. Hashtable rejects null keys, so a record
                        // with a null key throws here.
                        finishedStates.put(downloadFile.getKey(), downloadFile.getState() == 5);
                    }
                }
            }
        }).start();
    }

    /**
     * 下载状态发生变化时 本地Boolean状态值有变化
     *
     * @param key
     * @param isDownloadFinish
     */
    public static void setDownloadFinished(String key, boolean isDownloadFinish) {
        // Overwrites any earlier value for the key; a null key throws NullPointerException because
        // the table is a Hashtable.
        finishedStates.put(key, isDownloadFinish);
    }

    /**
     * 可以在其他介绍下载的地方使用
     *
     * @param key
     * @param type
     * @param state
     * @return
     */
    public static Intent createStateIntent(String key, int type, int state) {
        // Only builds the intent; sending it is left to the caller. Receivers read the extras
        // "key", "notifyType" and "state".
        Intent intent = new Intent("com.fenrelia.appcenter.action.download_state_changed");
        intent.putExtra("key", key);//1.key
        intent.putExtra("notifyType", type);//type
        intent.putExtra("state", state);//state
        return intent;
    }

    /**
     * 开始下载
     *
     * @param paramsWrapper 下载参数
     * @param listener      下载事件监听器
     */
    public static void startDownload(ParamsWrapper paramsWrapper, IProgressListener listener) {
        // Checks run in order: network, external storage, then free space for the expected file
        // size. The first failure shows a toast and returns without starting anything or calling
        // the listener.
        Context context = AppCenterManager.getInstance().getAppContext();
        if (!NetWorkUtil.isNetworkAvailable(context)) {
            AppCenterManager.showToast("请检查您的网络连接");
        } else if (!StorageUtil.hasExternalStorage()) {
            AppCenterManager.showToast("SD卡未挂载");
        } else if (!StorageUtil.hasEnoughSpace(paramsWrapper.getFileSize())) {
            AppCenterManager.showToast("SD卡空间不足");
        } else {
            DownloadServiceUtil.download(paramsWrapper, listener);
        }
    }

    /**
     * 取消下载
     *
     * @param key 下载文件的key
     */
    public static void cancelDownload(String key) {
        // A running download is stopped; otherwise a waiting one is dequeued. A key that is in
        // neither state is ignored.
        if (DownloadServiceUtil.isDownloading(key)) {//关闭正在进行的下载
            DownloadServiceUtil.stopDownload(key);//关闭下载
        } else if (DownloadServiceUtil.isInWaittingQueue(key)) {//移除等待队列
            DownloadServiceUtil.removeFromWaittingQueue(key);
        }
    }


    /**
     * 获取下载数据信息
     *
     * @param downloadFile 下载文件
     * @return 速度(K/S)、已下载/共计大小
     */
    public static String getSpeedText(DownloadFile downloadFile) {
        long haveRead = downloadFile.getHaveRead();
        long fileSize = downloadFile.getFileSize();

        int currentSpeed = downloadFile.getStatis().getCurrentSpeed();

        StringBuilder sb = new StringBuilder();
        // Output has the form "<speed>K/S", five spaces, "<read>/<total>", then two trailing
        // spaces; for example a speed of 120 gives "120K/S     " followed by the two formatted
        // sizes.
        sb.append(currentSpeed + "K/S");
        sb.append("     ");
        sb.append(DeviceInfo.formatFileSize(haveRead) + "/" + DeviceInfo.formatFileSize(fileSize));
        sb.append("  ");
        return sb.toString();
    }

    /**
     * 获取下载数据信息
     *
     * @param downloadFile   下载文件
     * @param showProportion 显示下载比例
     * @param showSpeed      显示下载速度
     * @param showPercent    显示下载百分比
     * @return 依次为 已下载/共计大小、速度(K/S)、百分比
     */
    public static String getDetailText(DownloadFile downloadFile, boolean showProportion,
                                       boolean showSpeed, boolean showPercent) {
        long haveRead = downloadFile.getHaveRead();
        long fileSize = downloadFile.getFileSize();

        // There is no zero-size guard here: with fileSize 0 and haveRead 0 the float result is
        // NaN, which casts to 0, and with haveRead above 0 it is Infinity, which casts to
        // Integer.MAX_VALUE and is then capped to 100. Example: 512 of 2048 gives 0.25 * 100 = 25.
        int percent = (int) (((float) haveRead / (float) (fileSize)) * 100);
        percent = Math.abs(percent);
        percent = Math.min(percent, 100);

        int currentSpeed = downloadFile.getStatis().getCurrentSpeed();

        StringBuilder sb = new StringBuilder();
        if (showProportion) {
            sb.append(DeviceInfo.formatFileSize(haveRead) + "/" + DeviceInfo.formatFileSize(fileSize));
        }

        // Speed is shown only while the service reports this key as actively downloading. Because
        // each later part begins with two spaces, the text starts with spaces when showProportion
        // is false.
        if (showSpeed && DownloadServiceUtil.isDownloading(downloadFile.getKey())) {
            sb.append("  ");
            sb.append(currentSpeed + "K/S");
        }

        if (showPercent) {
            sb.append("  ");
            sb.append(percent + "%");
        }

        return sb.toString();
    }


    /**
     * 获取下载完成百分比数据信息
     *
     * @param downloadFile 下载文件
     * @return 下载百分比(0-100), 文件大小未知时为0
     */
    public static int getPercent(DownloadFile downloadFile) {
        long haveRead = downloadFile.getHaveRead();
        long fileSize = downloadFile.getFileSize();
        // Unknown or zero size returns 0 instead of dividing; otherwise the value is made
        // non-negative and capped at 100, as in getDetailText.
        if (fileSize > 0) {
            int percent = (int) (((float) haveRead / (float) (fileSize)) * 100);
            percent = Math.abs(percent);
            percent = Math.min(percent, 100);
            return percent;
        }
        return 0;

    }

    /**
     * 获取apk保存地址
     *
     * @param appInfo
     * @return
     */
    public static String getApkSavePath(AppInfo appInfo) {
        // The result is the APK directory, the sanitized app name, "-", the package name and
        // ".apk". No separator is added after the directory string. If the name is empty,
        // sanitizeFileName returns null and StringBuilder appends the text "null".
        StringBuilder pathSb = new StringBuilder();
        pathSb.append(AppCenterManager.getInstance().getApksPath());
        String appName = appInfo.getAppName();
        appName = sanitizeFileName(appName);
        return pathSb.append(appName).append("-").append(appInfo.getPackageName()).append(".apk").toString();
    }

    /**
     * 获取apk保存临时地址
     *
     * @param appInfo
     * @return
     */
    public static String getTempSavePath(AppInfo appInfo) {
        // createParams uses this ".temp" path as the download target.
        return getApkSavePath(appInfo) + ".temp";
    }

    /**
     * 获取apk文件名地址
     *
     * @param appInfo
     * @return
     */
    public static String getApkFileName(AppInfo appInfo) {
        // Unlike getApkSavePath, the package name is not part of this file name.
        StringBuilder pathSb = new StringBuilder();
        String appName = appInfo.getAppName();
        appName = sanitizeFileName(appName);
        return pathSb.append(appName).append(".apk").toString();
    }

    /***
     * 创建下载参数 -- 通过AppInfo创建
     *
     * @param appInfo
     * @return
     */
    public static ParamsWrapper createParams(AppInfo appInfo) {

        // Each ext slot set below must match the slot that createParamsFromFile reads back, or
        // rebuilt parameters will mix up icon, package, version and ids.
        long appid = appInfo.getAppId();
        String resUrl = appInfo.getDownloadUrl();
        String key = appInfo.getDownloadFileKey();
        String filePath = DownloadHelper.getTempSavePath(appInfo);
        String fileName = DownloadHelper.getApkFileName(appInfo);
        long fileSize = appInfo.getFileSize();
        String apkIcon = appInfo.getIconUrl();
        String pkgName = appInfo.getPackageName();
        String code = String.valueOf(appInfo.getVersionCode());
        String version = appInfo.getVersionName();
        long gameid = appInfo.getGameid();

        ParamsWrapper pw = new ParamsWrapper();
        pw.setKey(key);                       // 资源key值
        pw.setResUrl(resUrl);                 // 文件下载地址
        pw.setFilePath(filePath);             // 文件保存地址内容
        pw.setFileName(fileName);             // 文件名字
        pw.setFileSize(fileSize);             // 文件大小
        // Downloads built from an AppInfo always get class id 1, while createParamsFromFile keeps
        // the stored class id.
        pw.setClassId(1);
        pw.setExt1(apkIcon);                  // app icon URL
        pw.setExt2(pkgName);                  // app packagename
        pw.setExt3(code);                     // app code
        pw.setExt4(version);                  // app version name
        // The numeric ids are stored as strings because the ext slots hold text.
        pw.setExt5(String.valueOf(appid));               // appid
        pw.setExt6(String.valueOf(gameid));  // game id
        return pw;
    }

    /***
     * 创建下载参数 -- 通过文档表创建
     *
     * @param downloadFile
     * @return
     */
    public static ParamsWrapper createParamsFromFile(DownloadFile downloadFile) {
        // Copies a stored record field by field, so a stopped download can be resumed with the
        // same key, URL, path and ext values it was created with.
        String key = downloadFile.getKey();
        String resUrl = downloadFile.getResUrl();
        String filePath = downloadFile.getFilePath();
        String fileName = downloadFile.getFileName();
        long fileSize = downloadFile.getFileSize();
        int classId = downloadFile.getClassId();

        String apkIcon = downloadFile.getExt1();
        String pkgName = downloadFile.getExt2();
        String code = downloadFile.getExt3();
        String version = downloadFile.getExt4();
        String appid = downloadFile.getExt5();
        String gameid = downloadFile.getExt6();

        ParamsWrapper pw = new ParamsWrapper();
        pw.setKey(key);                       // 资源key值
        pw.setResUrl(resUrl);                 // 文件下载地址
        pw.setFilePath(filePath);             // 文件保存地址内容
        pw.setFileName(fileName);             // 文件名字
        pw.setFileSize(fileSize);             // 文件大小
        pw.setClassId(classId);
        pw.setExt1(apkIcon);                  // app icon URL
        pw.setExt2(pkgName);                  // app packagename
        pw.setExt3(code);                     // app code
        pw.setExt4(version);                  // app version name
        pw.setExt5(appid);               // appid
        pw.setExt6(gameid);                  // game id
        return pw;
    }


    /**
     * 去除特殊字符
     *
     * @param filename
     * @return
     */
    public static String sanitizeFileName(String filename) {
        // Null or empty input returns null, not an empty string.
        if (TextUtils.isEmpty(filename)) {
            return null;
        }
        // Removes the nine characters \ / * ? : " < > |; for example "A/B:C" becomes "ABC". Spaces
        // and other characters are left as they are.
        return filename.replace("\\", "").replace("/", "")
                .replace("*", "").replace("?", "").replace(":", "")
                .replace("\"", "").replace("<", "").replace(">", "")
                .replace("|", "");
    }


    /*判断下载是否完成*/
    public static boolean isDownloadFinished(String key) {
        // Keys never recorded count as not finished. A null key throws, because
        // Hashtable.containsKey rejects null.
        if (finishedStates.containsKey(key)) {
            return finishedStates.get(key);
        } else {
            return false;
        }
    }
}
