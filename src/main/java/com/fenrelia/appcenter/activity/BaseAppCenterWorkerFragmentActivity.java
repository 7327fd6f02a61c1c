/*
 * Same startup as BaseAppCenterFragmentActivity but built on BaseWorkerFragmentActivity: theme by
 * name, optional fullscreen, locked orientation, and a RuntimeException when AppCenterManager has
 * not been initialized.
 */
package com.fenrelia.appcenter.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager.LayoutParams;

import com.fenrelia.appcenter.common.AppCenterManager;
import com.fenrelia.appcenter.download2.ResourceUtil;
import com.fenrelia.framework.common.base.BaseWorkerFragmentActivity;

public class BaseAppCenterWorkerFragmentActivity extends BaseWorkerFragmentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (AppCenterManager.getInstance().isInitialized()) {
			int themeId = ResourceUtil.getStyleId(getApplicationContext(), "AC_SdkTheme"); 
			this.setTheme(themeId);
			if (AppCenterManager.getInstance().isFullScreen()) {
				// 全屏显示
				getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
			}
			// Portrait is locked only for a portrait value; every other value, including
			// undefined, gives landscape.
			if (AppCenterManager.getActivityOrientation() == Configuration.ORIENTATION_PORTRAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		} else {
			// Throwing ends onCreate, so code a subclass places after its super.onCreate call
			// never runs.
			throw new RuntimeException("AppCenter还没有初始化.");
		}
	}

}
