/*
 * Exercises GameDetailActivity for a single game: the details it loads from the local server, the
 * download, install and launch states of its bottom bar, a paused download restored from the
 * database, and the tips shown for unknown data and failed loads. open initialises the SDK and
 * starts the screen with an AppInfo holding only an id and a name in the "appinfo" extra, so
 * everything else shown comes from the server. tips and waitForBottomText read the tips panel and
 * the bottom button's label while polling.
 */
package com.fenrelia.appcenter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.LinearLayout;

import com.fenrelia.appcenter.SdkTestSupport;
import com.fenrelia.appcenter.download2.DownloadHelper;
import com.fenrelia.appcenter.entity.AppInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

public class GameDetailActivityTest extends SdkTestSupport {

    private GameDetailActivity screen;

    private void open(long appId) {
        init();
        AppInfo game = new AppInfo();
        game.setAppId(appId);
        game.setAppName("三国群英传");
        screen = Robolectric.buildActivity(GameDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GameDetailActivity.class).putExtra("appinfo", game))
                .setup().get();
    }

    private String tips() {
        View tips = find(screen, "tips_layout");
        // A hidden panel reads as empty, so a wait on its text cannot pass on tips left over from
        // an earlier state.
        return tips.getVisibility() == View.VISIBLE ? shadowOf(tips).innerText() : "";
    }

    private void waitForBottomText(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(screen.getWindow().getDecorView(), "downloading_btn").equals(text);
            }
        });
    }

    @Test
    public void showsTheGameAndDownloadsInstallsAndOpensItFromTheBottomBar() throws Exception {
        open(101);
        final View window = screen.getWindow().getDecorView();
        assertEquals("三国群英传", text(window, "common_tv_title"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return find(window, "layout_game_detail").getVisibility() == View.VISIBLE;
            }
        });
        // The size shown is the byte length of the apk the server serves, so the expected text
        // follows that file rather than a fixed number.
        long size = new File(FILES, "apk/com.example.game101.apk").length();
        assertEquals("应用大小：" + size + "B", text(window, "tv_size"));
        assertEquals("当前版本：1.1", text(window, "tv_version"));
        assertEquals("公        司：示例游戏工作室", text(window, "tv_company"));
        assertEquals("游戏类型：策略", text(window, "tv_game_category"));
        assertEquals(2, ((LinearLayout) find(window, "ll_screenshot")).getChildCount());
        // Opening the detail page is expected to send a stat request with cmd=7.
        waitForRequest("stat/index", "cmd=7");

        find(window, "btn_unfold").performClick();
        assertEquals("收起", text(window, "btn_unfold"));
        find(window, "btn_unfold").performClick();
        assertEquals("展开", text(window, "btn_unfold"));

        // A stopped download's state, heard once its record is gone, leaves the bar as it was.
        String idle = text(window, "downloading_btn");
        RuntimeEnvironment.getApplication().sendBroadcast(DownloadHelper.createStateIntent(
                "http://dl.games.example/apk/com.example.game101.apk", 1, 4));
        // The looper runs so the receiver handles the broadcast before the label is compared.
        idle();
        assertEquals(idle, text(window, "downloading_btn"));

        // The install area starts the download; the served apk must finish downloading before the
        // bar offers installing.
        find(window, "ll_install").performClick();
        waitForBottomText("安装");
        assertEquals(View.VISIBLE, find(window, "layout_not_downloading").getVisibility());

        // Robolectric's package manager is given the package and the app-install broadcast is
        // sent, as a real install would leave them; after that the bar offers launching.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.game101";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.fenrelia.appcenter.action.app_install")
                .putExtra("packageName", "com.example.game101"));
        waitForBottomText("启动");

        find(window, "img_share").performClick();
        Intent share = null;
        // Every queued started activity is drained and the last ACTION_CHOOSER intent kept, so
        // activities started by the earlier clicks don't affect the check.
        for (Intent started = nextStarted(); started != null; started = nextStarted()) {
            share = Intent.ACTION_CHOOSER.equals(started.getAction()) ? started : share;
        }
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .contains("《三国群英传》"));
    }

    @Test
    public void aPausedDownloadShowsContinueAndItsDeleteDropsIt() throws Exception {
        File partial = new File(android.os.Environment.getExternalStorageDirectory()
                + "/HostGame/apks/三国群英传-com.example.game101.apk.temp");
        partial.getParentFile().mkdirs();
        java.nio.file.Files.write(partial.toPath(), new byte[] {1, 2, 3});
        // Three of ten bytes read give the progress checked below: 3 * 100 / 10 = 30%.
        storeDownload("http://dl.games.example/apk/com.example.game101.apk", 4, partial.getPath(), 3, 10);
        open(101);
        final View window = screen.getWindow().getDecorView();
        // A stored paused download is expected to offer continuing rather than a fresh download.
        waitForBottomText("继续");
        assertEquals(View.VISIBLE, find(window, "layout_downloading").getVisibility());
        assertEquals("3B/10B  30%", text(window, "downloading_intro"));

        find(window, "img_delete_downloading").performClick();
        assertEquals("下载", text(window, "downloading_btn"));
        assertEquals(View.VISIBLE, find(window, "layout_not_downloading").getVisibility());
        // Deleting from the detail bar also removes the partial file.
        assertEquals(false, partial.exists());
    }

    @Test
    public void anUnknownGameShowsNoDataAndAFailureShowsTheRetryTips() throws Exception {
        // Id 999 is not in the sample, so the server's answer is expected to bring up the no-data
        // tips.
        open(999);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return tips().startsWith("暂无数据");
            }
        });
        // With the server stopped, the retry clicked on the tips panel's third child is expected
        // to fail.
        restartServer(null);
        ((android.view.ViewGroup) find(screen, "tips_layout")).getChildAt(2).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return tips().startsWith("加载失败");
            }
        });
        assertEquals(View.GONE, find(screen, "layout_game_detail").getVisibility());
        // After a failed load, clicking install leaves the bar in its not-downloading layout.
        find(screen, "ll_install").performClick();
        assertEquals(View.VISIBLE, find(screen, "layout_not_downloading").getVisibility());
    }
}
