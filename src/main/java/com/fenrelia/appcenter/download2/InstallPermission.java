/*
 * Answers whether the app's own context holds the install-packages permission, which InstallUtil
 * checks before installing through pm.
 */
package com.fenrelia.appcenter.download2;

import android.content.pm.PackageManager;

import com.fenrelia.appcenter.common.AppCenterManager;

/**
 * 静默安装权限
 */
public class InstallPermission {

    /**
     * Only an app granted INSTALL_PACKAGES, such as a system app, may install without asking.
     */
    public static boolean hasPermission() {
        return AppCenterManager.getInstance().getAppContext().checkCallingOrSelfPermission(
                "android.permission.INSTALL_PACKAGES") == PackageManager.PERMISSION_GRANTED;
    }
}
