/*
 * Static helpers the SDK shares: device facts, reading a game's JSON into an AppInfo, checking,
 * starting and sharing apps, removing a download, and formatting names and sizes. Nothing is kept
 * between calls. Only deleteDownloadFile reaches other parts of the SDK: it cancels through
 * DownloadHelper, deletes the record through DownloadInfoOperator and broadcasts through
 * AppCenterManager's app context, which must be set up before it runs.
 */
package com.fenrelia.appcenter.download2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.kugou.download.DownloadFile;
import com.fenrelia.appcenter.common.AppCenterManager;
import com.fenrelia.appcenter.download.DownloadInfoOperator;
import com.fenrelia.appcenter.entity.AppInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Locale;

/**
 * 设备信息及应用操作工具类
 */
public class DeviceInfo {

    /**
     * The device id (ANDROID_ID); "" when the device has none, since request headers reject null.
     */
    public static String getImei(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getModel() {
        // Gives "" rather than null, like getImei.
        return Build.MODEL == null ? "" : Build.MODEL;
    }

    /**
     * The active network's ConnectivityManager type, or -1 without one.
     */
    public static int getNetType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // For example ConnectivityManager.TYPE_WIFI or TYPE_MOBILE for the active network.
        return info == null ? -1 : info.getType();
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Reads a game of the app-center lists with the keys of the game detail; gameid becomes the
     * app id.
     */
    public static void parseAppInfo(JSONObject json, AppInfo appInfo) throws JSONException {
        // Every key must be present, or getString throws JSONException and the AppInfo keeps only
        // the fields set before it. gameid and size arrive as strings, and a non-numeric one
        // throws NumberFormatException instead.
        appInfo.setAppId(Long.parseLong(json.getString("gameid")));
        appInfo.setAppName(json.getString("gamename"));
        appInfo.setFileSize(Long.parseLong(json.getString("size")));
        appInfo.setPackageName(json.getString("packagename"));
        appInfo.setIconUrl(json.getString("thumbnail"));
        appInfo.setVersionName(json.getString("version"));
        appInfo.setAppTypeName(json.getString("type"));
        appInfo.setAppDeveloper(json.getString("company"));
        appInfo.setDownloadUrl(json.getString("installpath"));
        appInfo.setAppIntro(json.getString("introduce"));
        appInfo.setAppLanguage(json.getString("lang"));
        appInfo.setUpdateTime(json.getString("date"));
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        // null and "" both give false without asking the PackageManager.
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // Throws NameNotFoundException when no such package is installed, which is the false
            // case.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Starts the package's launcher activity; a package without one is left alone.
     */
    public static void launchApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            // Needed when the context is not an Activity, such as an app context, which can start
            // activities only in a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static void shareText(Context context, String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser shows the given title and lets the user pick the app that sends the plain
        // text.
        context.startActivity(Intent.createChooser(intent, title));
    }

    /**
     * Stops the download, drops its record and, when asked, its file, and tells the screens with
     * the action_delete_downloadfile broadcast.
     */
    public static void deleteDownloadFile(DownloadFile file, boolean deleteFile) {
        String key = file.getKey();
        // Cancelled first, so the transfer has stopped before its record and file are removed.
        DownloadHelper.cancelDownload(key);
        DownloadInfoOperator.getInstance().delete("key = ?", new String[] {key});
        if (deleteFile) {
            // File.delete returns false instead of throwing when the file is missing, so the steps
            // after it still run.
            new File(file.getFilePath()).delete();
        }
        // Marks the key as not finished in DownloadHelper.
        DownloadHelper.setDownloadFinished(key, false);
        Intent intent = new Intent("com.fenrelia.appcenter.action.action_delete_downloadfile");
        intent.putExtra("downloadfile_key", key);
        // Receivers match the row to remove by the downloadfile_key extra.
        AppCenterManager.getInstance().getAppContext().sendBroadcast(intent);
    }

    /**
     * The last part of the URL's path, e.g. "101.png" for "http://img.example/icon/101.png?v=2".
     */
    public static String getFileNameFromUrl(String url) {
        String path = url.split("\\?")[0];
        // Without a slash, lastIndexOf gives -1 and the whole path is returned; a path ending in
        // "/" gives "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * e.g. 512 gives "512B", 1536 gives "1.50K" and 5242880 gives "5.00M".
     */
    public static String formatFileSize(long size) {
        // Each unit begins at 1024 of the one below: 1023 gives "1023B" and 1024 gives "1.00K".
        // Locale.US keeps the decimal point a dot in every device locale.
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return String.format(Locale.US, "%.2fK", size / 1024f);
        } else if (size < 1024 * 1024 * 1024) {
            // 1024 * 1024 * 1024 is 1073741824, which still fits in int, so this bound does not
            // overflow.
            return String.format(Locale.US, "%.2fM", size / (1024f * 1024));
        }
        return String.format(Locale.US, "%.2fG", size / (1024f * 1024 * 1024));
    }

    public static void fadeIn(Context context, View view, long delay) {
        Animation animation = AnimationUtils.loadAnimation(context, ResourceUtil.getAnimId(context, "ac_fade_in"));
        // The offset is in milliseconds and delays when the fade starts.
        animation.setStartOffset(delay);
        view.startAnimation(animation);
    }
}
