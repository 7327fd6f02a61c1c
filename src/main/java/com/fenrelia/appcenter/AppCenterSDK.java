/*
 * Static entry points for a host app, all delegating to the AppCenterManager singleton or to
 * app-center screens. init hands the host's configuration to the manager, setUserName forwards a
 * user name, and exit calls the manager's release. enterAppCenter opens ScoreGameListActivity from
 * the caller's activity. showScoreTaskDialog shows a prompt whose only button leads to that same
 * screen.
 */
package com.fenrelia.appcenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.fenrelia.appcenter.activity.ScoreGameListActivity;
import com.fenrelia.appcenter.common.AppCenterManager;
import com.fenrelia.appcenter.widgets.AbsDialog;
import com.fenrelia.appcenter.widgets.ScoreTaskDialog;

public class AppCenterSDK {

    public static void init(Context context,
                            String appFolder,
                            int activityOrientation, boolean isFullScreen,
                            int gameId,
                            int channelId, int merchantId, long appId,
                            int serverId, String appkey, int sdkVersionCode,
                            String sign) {
        // The fixed 1 placed between sdkVersionCode and sign fills a manager parameter that
        // callers of this method cannot choose.
        AppCenterManager.getInstance().init(
                context,
                appFolder,
                activityOrientation, isFullScreen,
                gameId,
                channelId, merchantId, appId,
                serverId, appkey, sdkVersionCode, 1,
                sign);
    }

    public static void setUserName(String userName) {
        AppCenterManager.getInstance().setUserName(userName);
    }

    public static void exit() {
        AppCenterManager.getInstance().release();
    }


    public static void enterAppCenter(Activity activity) {
        activity.startActivity(new Intent(activity, ScoreGameListActivity.class));
    }

    public static void showScoreTaskDialog(final Activity activity,
                                           String title, String message) {
        ScoreTaskDialog scoreTaskDialog = new ScoreTaskDialog(activity);
        scoreTaskDialog.setTitle(title);
        scoreTaskDialog.setMessage(message);
        // With cancel hidden, OK is the only way to act on the dialog, and onCancelBtnClick is
        // left empty.
        scoreTaskDialog.setCancelBtnVisible(false);
        scoreTaskDialog.setOkBtnText("做任务");
        scoreTaskDialog.setOnDialogButtonClickListener(new AbsDialog.OnDialogButtonClickListener() {

            @Override
            public void onOkBtnClick() {
                enterAppCenter(activity);
            }

            @Override
            public void onCancelBtnClick() {}
        });
        // Only in landscape, as reported by the manager's static orientation, is the window size
        // set to (0.8, 0.8); in other orientations the dialog keeps its default size.
        if (AppCenterManager.getActivityOrientation() == Configuration.ORIENTATION_LANDSCAPE)
            scoreTaskDialog.setWindowSize(0.8, 0.8);
        scoreTaskDialog.show();
    }
}
