/*
 * Tests ScoreGameManageActivity, reached from the score game list's message button. It covers the
 * downloading and downloaded groups, deleting a download with or without its file, a continued
 * download finishing and moving between groups, sharing a downloaded game, and the toast for an
 * empty group. partial seeds a paused download, and openFromTheScoreList walks the entry path and
 * waits for two downloading entries. group and delete act on the expandable list through its
 * adapter's views.
 */
package com.fenrelia.appcenter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.fenrelia.appcenter.AppCenterSDK;
import com.fenrelia.appcenter.SdkTestSupport;
import com.fenrelia.appcenter.download.DownloadInfoOperator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

public class ScoreGameManageActivityTest extends SdkTestSupport {

    private ExpandableListView list;

    private File partial(String name) throws Exception {
        // Each partial download is a three-byte temp file in the HostGame apks folder with a
        // state-4 record at 3 of 10 bytes; the URL ends in name.apk.
        File file = new File(Environment.getExternalStorageDirectory() + "/HostGame/apks/" + name + ".apk.temp");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        storeDownload("http://dl.games.example/apk/" + name + ".apk", 4, file.getPath(), 3, 10);
        return file;
    }

    private void openFromTheScoreList() throws Exception {
        init();
        AppCenterSDK.enterAppCenter(host);
        // The score list is started from the intent that enterAppCenter queued, and the manager
        // from the one its message button queued, as a user would reach them.
        ScoreGameListActivity scoreList = Robolectric.buildActivity(ScoreGameListActivity.class, nextStarted())
                .setup().get();
        find(scoreList, "ac_message_btn").performClick();
        ScoreGameManageActivity screen = Robolectric.buildActivity(ScoreGameManageActivity.class, nextStarted())
                .setup().get();
        list = find(screen, "download_expand_list");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The wait expects exactly two seeded partial downloads, so every test seeds two
                // before calling this.
                return group(0).startsWith("下载中(2)");
            }
        });
    }

    private String group(int position) {
        return text(list.getExpandableListAdapter().getGroupView(position, false, null, list), "download_title");
    }

    private void delete(int child, boolean alsoTheFile) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Deletes only ever act on the downloading group, group 0.
        find(adapter.getChildView(0, child, false, null, list), "downloading_delete").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View content = dialog.findViewById(android.R.id.content);
        // The dialog's box starts checked, and with it checked the file is deleted as well;
        // clicking its label unchecks it so the file is kept.
        assertTrue(((CheckBox) find(content, "check_btn")).isChecked());
        if (!alsoTheFile) {
            find(content, "check_text").performClick();
        }
        find(content, "common_dialog_btn_ok").performClick();
    }

    @Test
    public void listsTheDownloadsAndDeletesThemWithOrWithoutTheirFiles() throws Exception {
        File first = partial("first");
        File second = partial("second");
        openFromTheScoreList();
        assertEquals("已下载(0)", group(1));
        // The first seeded download is listed as the first entry.
        assertEquals("first", text(list.getExpandableListAdapter().getChildView(0, 0, false, null, list),
                "downloading_title"));

        delete(0, true);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return group(0).equals("下载中(1)");
            }
        });
        assertFalse(first.exists());
        // The record is removed from the database as well as from the list.
        assertNull(DownloadInfoOperator.getInstance().query("http://dl.games.example/apk/first.apk"));

        delete(0, false);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return group(0).equals("下载中(0)");
            }
        });
        // With the box unchecked the entry leaves the list but the file stays.
        assertTrue(second.exists());
    }

    @Test
    public void aContinuedDownloadThatFinishesMovesToTheDownloadedGroup() throws Exception {
        // com.example.game101 names the apk that the server serves from FILES, so continuing this
        // download can run to the end.
        partial("com.example.game101");
        partial("second");
        openFromTheScoreList();
        assertEquals("已下载(0)", group(1));
        // Child 0 is the first seeded download, com.example.game101, and its button continues it.
        find(list.getExpandableListAdapter().getChildView(0, 0, false, null, list), "downloading_btn").performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return group(0).startsWith("下载中(1)") && group(1).startsWith("已下载(1)");
            }
        });
    }

    @Test
    public void aDownloadedGamesShareNamesIt() throws Exception {
        partial("first");
        partial("second");
        // A state-5 record at 10 of 10 bytes adds one entry to the downloaded group; its file name
        // carries the game name that the share text is expected to quote.
        storeDownload("http://dl.games.example/apk/game101.apk", 5,
                Environment.getExternalStorageDirectory() + "/HostGame/apks/三国群英传.apk", 10, 10);
        openFromTheScoreList();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return group(1).startsWith("已下载(1)");
            }
        });
        find(list.getExpandableListAdapter().getChildView(1, 0, false, null, list), "downloaded_share").performClick();
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .contains("《三国群英传》"));
    }

    @Test
    public void anEmptyGroupSaysItHasNoData() throws Exception {
        partial("first");
        partial("second");
        openFromTheScoreList();
        // The downloaded group is empty here, so clicking its header is expected to raise the
        // no-data toast.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1)), 1);
        idle();
        assertEquals("暂无数据", ShadowToast.getTextOfLatestToast());
    }
}
