/*
 * Checks the SDK's process-wide entry points against a running host activity. init must create the
 * storage tree, bind one service connection and pick up download states stored by an earlier run.
 * The score-task dialog must lead to the score game list. exit must undo the binding and the
 * service and drop the record store, while the manager stays initialised. Each test calls init
 * first, since the other entry points act on what it sets up.
 */
package com.fenrelia.appcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.widget.Button;

import com.fenrelia.appcenter.activity.ScoreGameListActivity;
import com.fenrelia.appcenter.common.AppCenterManager;
import com.fenrelia.appcenter.download2.DownloadHelper;
import com.fenrelia.framework.download.DownloadService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;

public class AppCenterSDKTest extends SdkTestSupport {

    @Test
    public void initMakesTheFoldersBindsTheServiceAndLoadsStoredStates() throws Exception {
        // The record is stored before init runs, so loading stored states has it to read; the test
        // then expects its URL to count as finished.
        storeDownload("http://dl.games.example/apk/done.apk", 5, "/x/done.apk", 10, 10);
        init();
        String root = Environment.getExternalStorageDirectory() + "/HostGame/";
        assertTrue(new File(root + "apks").isDirectory());
        assertTrue(new File(root + "cache/.image").isDirectory());
        assertTrue(new File(root + "score/scorewall.db").isFile());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        // The stored state need not be loaded by the time init returns, so this check polls
        // through waitFor instead of asserting at once.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return DownloadHelper.isDownloadFinished("http://dl.games.example/apk/done.apk");
            }
        });
    }

    @Test
    public void scoreTaskDialogOpensTheAppCenter() {
        init();
        AppCenterSDK.showScoreTaskDialog(host, "赚金币", "下载游戏就送金币");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View content = dialog.findViewById(android.R.id.content);
        assertEquals("赚金币", text(content, "common_dialog_title_text"));
        assertTrue(shadowOf(content).innerText().contains("下载游戏就送金币"));
        Button ok = find(content, "common_dialog_btn_ok");
        assertEquals("做任务", ok.getText().toString());
        // Only the OK button is offered; the cancel button is removed from the layout (GONE), not
        // merely made invisible.
        assertEquals(View.GONE, find(content, "common_dialog_btn_cancel").getVisibility());
        ok.performClick();
        assertEquals(ScoreGameListActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void exitUnbindsAndStopsTheServiceAndClosesTheRecords() throws Exception {
        init();
        AppCenterSDK.exit();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        assertEquals(1, app.getUnboundServiceConnections().size());
        assertEquals(DownloadService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        // The field is private, so it is read by reflection; exit must leave it null while
        // AppCenterManager keeps its initialised flag.
        assertNull(get("com.fenrelia.appcenter.task.storage.DownloadRecordDao", "instance"));
        assertTrue(AppCenterManager.getInstance().isInitialized());
    }
}
