/*
 * Installs an apk, through the pm command when InstallPermission allows it and through the system
 * installer otherwise. It also compares an apk file's version with the installed package.
 */
package com.fenrelia.appcenter.download2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

/**
 * apk安装工具类
 */
public class InstallUtil {

    /**
     * Installs the apk with "pm install" where the app may install silently; otherwise it opens the
     * system installer for it, and the user finishes the install there.
     *
     * @return whether pm installed it, or the installer was opened
     */
    public static boolean installSilently(Context context, String path) {
        if (InstallPermission.hasPermission()) {
            try {
                // -r reinstalls over an existing package. waitFor blocks the calling thread until
                // pm exits, and exit code 0 counts as success.
                Process process = Runtime.getRuntime().exec(new String[] {"pm", "install", "-r", path});
                return process.waitFor() == 0;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // True only means the installer was started; the user may still cancel.
        return true;
    }

    /**
     * @return 1 when the apk's package is installed already at its version or a newer one, else 0
     */
    public static int checkInstallable(Context context, String path) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(path, 0);
        if (archive == null) {
            return 0;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(archive.packageName, 0);
            // For example, installed versionCode 12 with apk 10 gives 1, and installed 9 gives 0.
            // An unreadable apk or a package that is not installed also gives 0.
            return installed.versionCode >= archive.versionCode ? 1 : 0;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
