/*
 * Clicks the score list's row buttons as a player would, and follows each download through its
 * stored record, broadcasts, statistics and button text to install or launch. open builds the list
 * screen from the started intent and waits for the list to show. button builds a row's view from
 * the wrapped adapter so the button's current state can be read. listen records every progress
 * code and can run a hook at code 1, which the tests use to pause or hold a download. The codes
 * seen below are 1 at start, 2 waiting, 4 paused, 5 finished and 6 failed.
 */
package com.fenrelia.appcenter.widgets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.fenrelia.appcenter.AppCenterSDK;
import com.fenrelia.appcenter.SdkTestSupport;
import com.fenrelia.appcenter.activity.ScoreGameListActivity;
import com.fenrelia.appcenter.adapter.ScoreListAdapter;
import com.fenrelia.appcenter.download.DownloadInfoOperator;
import com.fenrelia.appcenter.task.storage.DownloadRecordDao;
import com.fenrelia.framework.download.DownloadServiceUtil;
import com.kugou.download.DownloadFile;
import com.kugou.download.IProgressListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The action button of the score list's rows, clicked as a player clicks it.
 */
public class MagicButtonTest extends SdkTestSupport {

    /**
     * Download key of game 101, which is the first row of the list.
     */
    private static final String KEY = "http://dl.games.example/apk/com.example.game101.apk";
    /**
     * Where game 101's finished apk lands under external storage: app name, hyphen, package, then
     * .apk.
     */
    private static final String APK = "/HostGame/apks/三国群英传-com.example.game101.apk";

    private ScoreGameListActivity screen;
    private ListView list;
    /**
     * Progress codes heard by the listeners, in arrival order. The waits below read them.
     */
    private final List<Integer> heard = new ArrayList<Integer>();

    private void open() throws Exception {
        init();
        AppCenterSDK.enterAppCenter(host);
        screen = Robolectric.buildActivity(ScoreGameListActivity.class, nextStarted()).setup().get();
        list = find(screen, "ac_app_list");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getVisibility() == android.view.View.VISIBLE;
            }
        });
    }

    private MagicButton button(int row) {
        // The list carries header views, so its adapter wraps the row adapter. Rows are indexed on
        // the wrapped adapter, so headers do not shift them.
        ScoreListAdapter rows = (ScoreListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Passing null as the old view asks the adapter to build the row's view anew.
        return find(rows.getView(row, null, list), "ac_app_btn");
    }

    private void listen(final Runnable onStart) {
        DownloadServiceUtil.addListener(new IProgressListener() {
            public void onProgressChanged(DownloadFile file, int what) {
                heard.add(what);
                // The hook runs inside the listener call for code 1, so a hook that blocks holds
                // that download at its start.
                if (what == 1 && onStart != null) {
                    onStart.run();
                }
            }

            public void onError(DownloadFile file, int error) {
            }
        });
    }

    private void waitForHeard(final int what) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return heard.contains(what);
            }
        });
    }

    private static File sd(String path) {
        // Resolves a path against external storage, where the downloads are saved.
        return new File(Environment.getExternalStorageDirectory() + path);
    }

    @Test
    public void aFinishedDownloadIsRenamedRecordedAndInstalled() throws Exception {
        open();
        listen(null);
        button(0).performClick();
        waitForHeard(5);
        idle();
        // The temp file has been renamed to the apk path, so no .temp file remains.
        assertTrue(sd(APK).isFile());
        assertFalse(sd(APK + ".temp").exists());
        // The stored record holds state 5, the final path and the 'apk' mime type. A download
        // record links game 101 back to game 100.
        DownloadFile stored = DownloadInfoOperator.getInstance().query(KEY);
        assertEquals(5, stored.getState());
        assertEquals(sd(APK).getPath(), stored.getFilePath());
        assertEquals("apk", stored.getValues().getAsString("mimeType"));
        assertEquals("100", DownloadRecordDao.getInstance(host).queryByToGameId("101").getFromGameId());
        // The finished apk is handed to the system installer as a VIEW intent with the
        // package-archive type.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Intent installer = nextStarted();
                return installer != null && Intent.ACTION_VIEW.equals(installer.getAction())
                        && "application/vnd.android.package-archive".equals(installer.getType());
            }
        });
        // Statistics types 6 and 2 are both reported for this download.
        waitForRequest("stat/IntegralWall", "type=6");
        waitForRequest("stat/IntegralWall", "type=2");
        assertTrue(broadcastStates().contains(5));
        // Once finished, the row's button shows its install label.
        assertEquals("安装", button(0).getText().toString());
    }

    @Test
    public void aSecondClickPausesTheDownload() throws Exception {
        open();
        // The hook clicks the same button at code 1, so the second click lands just after the
        // download has started.
        final MagicButton button = button(0);
        listen(new Runnable() {
            public void run() {
                button.onClick(button);
            }
        });
        button.performClick();
        // Code 4 shows that the pause took effect: the key is no longer downloading and the stored
        // state is 4.
        waitForHeard(4);
        assertFalse(DownloadServiceUtil.isDownloading(KEY));
        assertEquals(4, DownloadInfoOperator.getInstance().query(KEY).getState());
        waitForRequest("stat/IntegralWall", "type=5");
        idle();
        // The paused row then shows the continue label, the same one the resume test expects.
        assertEquals("继续", button(0).getText().toString());
    }

    @Test
    public void aLaterClickContinuesFromTheBytesAlreadyRead() throws Exception {
        byte[] apk = Files.readAllBytes(new File(FILES, "apk/com.example.game101.apk").toPath());
        // Seeds a paused download before the screen opens, with the temp file holding the first
        // 100 bytes of the real apk.
        File partial = sd(APK + ".temp");
        partial.getParentFile().mkdirs();
        Files.write(partial.toPath(), Arrays.copyOf(apk, 100));
        // The stored record matches the temp file: state 4, the temp path, and 100 bytes read of
        // apk.length.
        storeDownload(KEY, 4, partial.getPath(), 100, apk.length);
        open();
        final long[] startedAt = {-1};
        DownloadServiceUtil.addListener(new IProgressListener() {
            public void onProgressChanged(DownloadFile file, int what) {
                if (what == 1) {
                    // At code 1 the listener notes where the transfer starts: 0 for a new
                    // download, otherwise the bytes already read.
                    startedAt[0] = file.isNewDownload() ? 0 : file.getHaveRead();
                }
                heard.add(what);
            }

            public void onError(DownloadFile file, int error) {
            }
        });
        assertEquals("继续", button(0).getText().toString());
        button(0).performClick();
        waitForHeard(5);
        // A start at 100 together with a final file equal to the source shows the download resumed
        // and appended the rest instead of starting over.
        assertEquals(100, startedAt[0]);
        assertArrayEquals(apk, Files.readAllBytes(sd(APK).toPath()));
        waitForRequest("stat/IntegralWall", "type=4");
    }

    @Test
    public void downloadsPastTwoWaitInTheQueue() throws Exception {
        open();
        // The latch holds every started download in its code-1 hook for up to five seconds, so the
        // first two are still busy when the third is clicked.
        final CountDownLatch release = new CountDownLatch(1);
        listen(new Runnable() {
            public void run() {
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        button(0).performClick();
        button(1).performClick();
        button(2).performClick();
        // With two downloads running, game 103 goes to the waiting queue, code 2 is heard, and its
        // button shows the waiting label.
        assertTrue(DownloadServiceUtil.isInWaittingQueue("http://dl.games.example/apk/com.example.game103.apk"));
        assertTrue(heard.contains(2));
        assertEquals("等待中..", button(2).getText().toString());
        // Releasing the latch lets the held downloads finish, and the queued one then runs to a
        // saved file.
        release.countDown();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return sd("/HostGame/apks/赛车群英传-com.example.game103.apk").isFile();
            }
        });
    }

    @Test
    public void aMissingApkFailsAndIsBroadcastAsAnError() throws Exception {
        // Renaming game 102's apk makes its download fail. The finally block renames it back so
        // other tests still find it.
        new File(FILES, "apk/com.example.game102.apk").renameTo(new File(FILES, "apk/hidden.apk"));
        try {
            open();
            listen(null);
            button(1).performClick();
            waitForHeard(6);
            assertEquals(6, DownloadInfoOperator.getInstance().query(
                    "http://dl.games.example/apk/com.example.game102.apk").getState());
            idle();
            boolean error = false;
            for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                // At least one broadcast must carry notifyType 2 with state 6, the failed state.
                error |= intent.getIntExtra("notifyType", 0) == 2 && intent.getIntExtra("state", 0) == 6;
            }
            assertTrue(error);
        } finally {
            new File(FILES, "apk/hidden.apk").renameTo(new File(FILES, "apk/com.example.game102.apk"));
        }
    }

    @Test
    public void aFinishedFileIsInstalledAndAnInstalledGameLaunched() throws Exception {
        // Game 101's apk is already on the card with a stored record in state 5 and its full
        // length read, so the first click installs it without downloading.
        File apk = sd(APK);
        apk.getParentFile().mkdirs();
        Files.copy(new File(FILES, "apk/com.example.game101.apk").toPath(), apk.toPath());
        storeDownload(KEY, 5, apk.getPath(), apk.length(), apk.length());
        // Game 102 is registered as installed, with a launcher activity that resolves for its
        // package, so its row offers to open it.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.game102";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.example.game102", "com.example.game102.Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.game102"),
                resolve("com.example.game102", "com.example.game102.Main"));
        open();

        button(0).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Intent started = nextStarted();
                return started != null && Intent.ACTION_VIEW.equals(started.getAction());
            }
        });

        // The installed game's row shows the open label. Clicking it starts the game's launcher
        // activity and reports statistics type 3.
        MagicButton open = button(1);
        assertEquals("打开", open.getText().toString());
        open.performClick();
        Intent started = nextStarted();
        assertNotNull(started);
        assertEquals("com.example.game102", started.getComponent().getPackageName());
        waitForRequest("stat/IntegralWall", "type=3");
    }

    /**
     * Builds a resolve entry naming only the package and the activity class, which is what the
     * launcher lookup reads here.
     */
    private static android.content.pm.ResolveInfo resolve(String pkg, String name) {
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = name;
        return info;
    }

    /**
     * Collects the state extra of every download_state_changed broadcast, using 0 where it is
     * missing.
     */
    private static List<Integer> broadcastStates() {
        List<Integer> states = new ArrayList<Integer>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.fenrelia.appcenter.action.download_state_changed".equals(intent.getAction())) {
                states.add(intent.getIntExtra("state", 0));
            }
        }
        return states;
    }
}
