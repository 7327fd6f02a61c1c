/*
 * Installs APK files through a singleton that must receive init(context) before use. installApk
 * checks the file, reads the package name and version from the archive, and refuses a package that
 * is already being installed. It then marks the package as installing and posts a message to a
 * handler running on a dedicated HandlerThread. The handler calls doInstall. For the app's own
 * package, or when the app center manager is unavailable, doInstall installs at once; when silent
 * install permission is present, it installs on a new worker thread that reports to the listener.
 * Each path removes the package from the installing set and records package-to-path in
 * installedApkPaths.
 */
package com.fenrelia.appcenter.download2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.fenrelia.appcenter.common.AppCenterManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * app安装帮助类
 */
@SuppressLint("HandlerLeak")
public class InstallHelper {

    /**
     * These static fields are shared by every caller and are all assigned in init.
     */
    private static Context appContext;
    private static PackageManager packageManager;
    private static HandlerThread installThread;
    private static InstallHandler installHandler;
    /**
     * Starts false and is checked lazily in doInstall; once it becomes true it is never reset.
     */
    private static boolean silentInstallEnabled;

    /**
     * Only one listener is held, and setListener replaces it. It is called only on the
     * silent-install path.
     */
    private InstallListener listener;
    /**
     * Wrapped in a synchronized set because it is read and changed from callers, the install
     * handler thread and the worker threads.
     */
    private static Set<String> installingPackages;//正在安装的应用的包名集合,用来防止重复安装
    private static Hashtable<String, String> installedApkPaths;//apk包名-安装包路径 映射集合

    /**
     * Created lazily on the first getInstance call.
     */
    private static InstallHelper instance;

    public static interface InstallListener {

        public void onInstallStart(String filePath, String packageName, int versionCode);

        public void onInstallSuccess(String filePath, String packageName, int versionCode);

        public void onInstallFailure(String filePath, String packageName, int versionCode, int errorCode);
    }

    private InstallHelper() {
        //forbid
    }

    /**
     * 获取单例
     *
     * @return
     */
    public static InstallHelper getInstance() {
        if (instance == null) {
            instance = new InstallHelper();
        }
        return instance;
    }

    /**
     * 初始化
     *
     * @param context
     */
    public void init(Context context) {
        //初始化
        appContext = context;
        // installApk and isInstalling depend on the fields set here, so they fail with a
        // NullPointerException if init has not run. Calling init again replaces both collections
        // and starts another thread.
        packageManager = appContext.getPackageManager();
        installingPackages = Collections.synchronizedSet(new HashSet<String>());
        installedApkPaths = new Hashtable<String, String>();

        //创建安装进程looper及handler
        installThread = new HandlerThread("InstallHelper " + getClass().getSimpleName());
        installThread.start();
        // Messages are handled one at a time, in order, on the install thread, so doInstall calls
        // from this handler never overlap.
        installHandler = new InstallHandler(installThread.getLooper());
    }

    public void setListener(InstallListener listener) {
        this.listener = listener;
    }

    //安装
    private final int MSG_INSTALL = 0x20;
    //安装完成
    private final int MSG_INSTALL_DONE = 0x21;

    final class InstallHandler extends Handler {

        InstallHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Bundle data;
            switch (msg.what) {
                case MSG_INSTALL: {
                    // The bundle keys match the ones written in installApk.
                    data = msg.getData();

                    String filePath = data.getString("filePath");
                    String packageName = data.getString("packageName");
                    int versionCode = data.getInt("versionCode");

                    // Turns a null package name into "", so doInstall can call equals and use the
                    // collections with a non-null key.
                    if (TextUtils.isEmpty(packageName)) {
                        //包名为空时以空串安装
                        doInstall(filePath, "", versionCode);
                    } else {
                        //install
                        doInstall(filePath, packageName, versionCode);
                    }
                }
                break;
                case MSG_INSTALL_DONE: {
                    data = msg.getData();
                    String filePath = data.getString("filePath");
                    String pkgName = data.getString("apkFileName");
                    break;
                }
                default:
                    break;
            }

        }
    }


    /**
     * 安装文件
     *
     * @param filePath 文件路径
     */
    public void installFile(String filePath) {
        // Empty paths, invalid files and ".gpk" files are skipped, case-insensitively. installApk
        // also requires an ".apk" suffix, so only APK paths go on.
        if (!TextUtils.isEmpty(filePath) && FileUtil.isValidFile(filePath) &&
                !filePath.toLowerCase().endsWith(".gpk")) {
            installApk(filePath);
        }
    }

    /**
     * 安装apk
     *
     * @param apkFilePath apk文件路径
     */
    public void installApk(String apkFilePath) {
        if (TextUtils.isEmpty(apkFilePath) ||
                !apkFilePath.toLowerCase().endsWith(".apk") ||
                !FileUtil.isValidFile(apkFilePath)) {
            return;
        }

        // A null result means the archive could not be parsed as a package, so the user is told it
        // is damaged and nothing is queued.
        PackageInfo pi = packageManager.getPackageArchiveInfo(apkFilePath, 0);
        if (pi == null) {
            AppCenterManager.showToast("安装包已损坏");
            return;
        }
        String packageName = pi.packageName;
        int versionCode = pi.versionCode;
        // The package is added to the set before the message is posted, so a second request for
        // the same package is refused until doInstall removes it.
        if (isInstalling(packageName)) {
            AppCenterManager.showToast("正在安装，请稍候..");
            return;
        }

        //install
        installingPackages.add(packageName);
        Message msg = installHandler.obtainMessage();
        msg.what = MSG_INSTALL;
        Bundle data = new Bundle();
        data.putString("filePath", apkFilePath);
        data.putString("packageName", packageName);
        data.putInt("versionCode", versionCode);
        msg.setData(data);
        installHandler.sendMessage(msg);
    }

    /**
     * 是否正在安装
     *
     * @param packageName 应用包名
     * @return
     */
    public boolean isInstalling(String packageName) {
        return installingPackages.contains(packageName);
    }

    /**
     * 安装结果广播
     *
     * @param action
     * @param state
     * @param packageName
     * @param versionCode
     * @param filePath
     * @return
     */
    public static Intent createResultIntent(String action, int state, String packageName, int versionCode,
                                            String filePath) {
        // Only builds the intent; the caller decides when to send it.
        Intent intent = new Intent(action);
        intent.putExtra("state", state);
        intent.putExtra("packageName", packageName);
        intent.putExtra("versionCode", versionCode);
        intent.putExtra("filePath", filePath);
        return intent;
    }

    //安装
    private void doInstall(final String filePath, final String packageName, final int versionCode) {

        // This branch runs on the handler thread without listener callbacks, and the result of the
        // install call is ignored.
        if (appContext.getPackageName().equals(packageName) || !AppCenterManager.getInstance().isAvailable()) {
            //install forcely
            InstallUtil.installSilently(appContext, filePath);
            installingPackages.remove(packageName);
            installedApkPaths.put(packageName, filePath);
            return;
        }

        // The permission is checked again on each install until it is granted once.
        if (!silentInstallEnabled) {
            silentInstallEnabled = InstallPermission.hasPermission();
        }

        if (silentInstallEnabled) {
            // A new thread per install keeps the handler thread free, so installs on this path can
            // run at the same time.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //before install
                    if (null != listener) {
                        listener.onInstallStart(filePath, packageName, versionCode);
                    }

                    // When the check returns 1, no install is attempted and result stays false,
                    // yet onInstallSuccess is still called below. For any other value, the install
                    // is attempted.
                    int checkResult = InstallUtil.checkInstallable(appContext, filePath);
                    boolean result = false;
                    if (checkResult != 1) {

                        result = InstallUtil.installSilently(appContext, filePath);
                        //set it to install stack
                        installedApkPaths.put(packageName, filePath);
                    }
                    // The package is removed before the callbacks, so a listener calling
                    // isInstalling already sees false.
                    installingPackages.remove(packageName);
                    if (null != listener) {
                        // Failure is reported with the check code as errorCode, not with an
                        // install error.
                        if (checkResult != 1 && !result) {
                            listener.onInstallFailure(filePath, packageName, versionCode, checkResult);
                        } else {
                            //after installed
                            listener.onInstallSuccess(filePath, packageName, versionCode);
                        }
                    }
                }
            }).start();

        } else {
            //install forcely
            InstallUtil.installSilently(appContext, filePath);
            // Fallback when silent install is unavailable: same handling as the forced branch
            // above, with no listener callbacks.
            installingPackages.remove(packageName);
            //set it to install stack
            installedApkPaths.put(packageName, filePath);
        }
    }

}
