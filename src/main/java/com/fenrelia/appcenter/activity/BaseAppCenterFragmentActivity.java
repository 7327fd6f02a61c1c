/*
 * Base activity for app-center screens: after the framework's onCreate it applies a theme found by
 * name, sets fullscreen when AppCenterManager asks for it, and locks the orientation. It throws if
 * AppCenterManager is not initialized, so initialization must come before any subclass starts.
 */
package com.fenrelia.appcenter.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager.LayoutParams;

import com.fenrelia.appcenter.common.AppCenterManager;
import com.fenrelia.appcenter.download2.ResourceUtil;
import com.fenrelia.framework.common.base.BaseFragmentActivity;

public class BaseAppCenterFragmentActivity extends BaseFragmentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (AppCenterManager.getInstance().isInitialized()) {
			int themeId = ResourceUtil.getStyleId(getApplicationContext(), "AC_SdkTheme"); 
			this.setTheme(themeId);
			// 全屏显示
			if (AppCenterManager.getInstance().isFullScreen()) {
				getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
			}
			// 设置方向
			if (AppCenterManager.getActivityOrientation() == Configuration.ORIENTATION_PORTRAIT) {
				// Any orientation value other than portrait, undefined included, locks to
				// landscape.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		} else {
			throw new RuntimeException("AppCenter还没有初始化.");
		}
	}

}
