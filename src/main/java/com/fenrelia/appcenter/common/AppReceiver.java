/*
 * Relays the system's package add, remove and replace broadcasts as the app center's own actions,
 * each carrying the bare package name; other actions send nothing.
 */
package com.fenrelia.appcenter.common;

import android.content.Context;
import android.content.Intent;

import com.fenrelia.framework.common.base.BaseBroadcastReceiver;

/**
 * 监听用户安装、替换、移除应用程序动作的广播接收器
 * 
 */
public class AppReceiver extends BaseBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String packageName = intent.getDataString();

		// The data string looks like "package:com.x.y", and dropping the prefix gives "com.x.y".
		// Missing data gives an empty name rather than null, and the relay broadcast is still
		// sent.
		if (packageName != null && packageName.contains("package:")) {
			packageName = packageName.substring("package:".length());
		} else {
			packageName = "";
		}

		if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			Intent removeIntent = new Intent("com.fenrelia.appcenter.action.app_remove");
			removeIntent.putExtra("packageName", packageName);

			context.sendBroadcast(removeIntent);
		} else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
			Intent installIntent = new Intent("com.fenrelia.appcenter.action.app_install");
			installIntent.putExtra("packageName", packageName);

			context.sendBroadcast(installIntent);
		} else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
			Intent replaceIntent = new Intent("com.fenrelia.appcenter.action.app_replace");
			replaceIntent.putExtra("packageName", packageName);

			context.sendBroadcast(replaceIntent);
		}
	}
}
