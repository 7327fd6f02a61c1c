/*
 * Drives AppListFragmentActivity, the app center's main screen, against the local server. It
 * covers the hot-games grid and its paging, a failed next page and its retry, pull-to-refresh at
 * the top, and the download tab with its downloading and played-games groups. launch builds the
 * activity and waits for the first page of 40 games; waitForGames polls the grid adapter's count,
 * and touch sends single-finger motion events at a fixed x. Request order is read back from the
 * server's log through requests.
 */
package com.fenrelia.appcenter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;

import com.fenrelia.appcenter.SdkTestSupport;
import com.fenrelia.appcenter.common.AppCenterManager;
import com.fenrelia.appcenter.entity.AppInfo;
import com.fenrelia.appcenter.widgets.ScrollListenerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

public class AppListFragmentActivityTest extends SdkTestSupport {

    private AppListFragmentActivity screen;
    private GridView grid;

    private void launch() throws Exception {
        screen = Robolectric.buildActivity(AppListFragmentActivity.class).setup().get();
        grid = find(screen, "gridview");
        waitForGames(40);
    }

    private void waitForGames(final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The count must match exactly, so a page appended twice never matches and the
                // wait times out.
                return grid.getAdapter().getCount() == count;
            }
        });
    }

    private static void touch(View view, int action, float y) {
        // Down time and event time are both now, and x is fixed at 10, so only y varies between
        // the events of one gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, y, 0));
    }

    @Test
    public void theLauncherInitialisesTheSdkAndPagesTheHotGames() throws Exception {
        launch();
        // No init call comes first here: launching the activity by itself is expected to
        // initialise the SDK, under its own SampleVendor/AppCenter root.
        assertTrue(AppCenterManager.getInstance().isInitialized());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "SampleVendor/AppCenter/apks").isDirectory());
        assertEquals("热门游戏", text(screen.getWindow().getDecorView(), "common_tv_title"));
        assertEquals("三国群英传", text(grid.getAdapter().getView(0, null, grid), "app_name"));
        waitForRequest("stat/index", "cmd=4");

        // All 40 children are laid out before scrolling, so the scroll distance below covers the
        // whole loaded content.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getChildCount() == 40;
            }
        });
        ScrollListenerView scroll = find(screen, "scrollview");
        // Scrolling by the height of the scroll view's only child reaches its end, which is
        // expected to ask for the next page.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        waitForGames(45);
        // Pages start at 1 and hold 40 games, so the second request starts at 41, and the last
        // page adds 5 games to reach 45.
        assertTrue(requests("game/gamesList").get(1).contains("Start=41"));
        // Once every game is loaded, the loading footer is removed from the layout, not just
        // hidden.
        assertNull(find(screen, "loading_layout"));

        // Position 44 is the last of the 45 games, one that came with the second page.
        grid.performItemClick(null, 44, 44);
        Intent detail = nextStarted();
        assertEquals(GameDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("钓鱼online", ((AppInfo) detail.getSerializableExtra("appinfo")).getAppName());
    }

    @Test
    public void aFailedNextPageIsToldAndAskedForAgain() throws Exception {
        launch();
        // Stopping the server makes the next page fail.
        restartServer(null);
        find(screen, "loading_tips").performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "数据加载失败".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The failed page leaves the first 40 games in place.
        assertEquals(40, grid.getAdapter().getCount());
        restartServer(new String(Files.readAllBytes(SAMPLE.toPath()), "UTF-8"));
        find(screen, "loading_tips").performClick();
        waitForGames(45);
        // The restarted server keeps its own request log, so its first gamesList request is the
        // retry, still at Start=41.
        assertTrue(requests("game/gamesList").get(0).contains("Start=41"));
    }

    @Test
    public void pullingDownAtTheTopLoadsTheFirstPageAgain() throws Exception {
        launch();
        ScrollListenerView scroll = find(screen, "scrollview");
        // A drag from y 10 to y 400, 390 pixels down at the top of the scroll view, is the
        // pull-to-refresh gesture.
        touch(scroll, MotionEvent.ACTION_DOWN, 10);
        touch(scroll, MotionEvent.ACTION_MOVE, 400);
        touch(scroll, MotionEvent.ACTION_UP, 400);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return requests("game/gamesList").size() == 2;
            }
        });
        // Both forms are accepted so that Start=1 matches with or without a following parameter,
        // while Start=11 or Start=41 matches neither.
        assertTrue(requests("game/gamesList").get(1).contains("Start=1&") || requests("game/gamesList").get(1).endsWith("Start=1"));
        // The refreshed first page replaces the grid's contents, so the count returns to 40 rather
        // than 80.
        waitForGames(40);
    }

    @Test
    public void theDownloadTabListsDownloadsAndPlayedGames() throws Exception {
        // A one-byte partial file plus a state-4 record at 1 of 10 bytes give the tab one
        // unfinished download to list.
        File partial = new File(Environment.getExternalStorageDirectory() + "/HostGame/apks/first.apk.temp");
        partial.getParentFile().mkdirs();
        Files.write(partial.toPath(), new byte[] {1});
        storeDownload("http://dl.games.example/apk/first.apk", 4, partial.getPath(), 1, 10);
        // init runs before launch, so the SDK is set up under the HostGame root where the partial
        // file was written.
        init();
        launch();
        find(screen, "rb_download_manager").performClick();
        // The download tab is the pager's second page.
        assertEquals(1, ((ViewPager) find(screen, "appcenter_viewpager")).getCurrentItem());
        final ExpandableListView list = find(screen, "download_expand_list");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Both the stored download and the played games from the server's history must
                // arrive before the checks run.
                return list.getExpandableListAdapter().getGroupCount() == 2
                        && list.getExpandableListAdapter().getChildrenCount(1) == 3;
            }
        });
        assertEquals("下载中(1)", text(list.getExpandableListAdapter().getGroupView(0, true, null, list), "download_title"));
        assertEquals("我玩过的游戏(3)", text(list.getExpandableListAdapter().getGroupView(1, true, null, list), "download_title"));
        assertTrue(requests("game/gamesHistory").get(0).contains("UserName=player1"));

        // getFlatListPosition turns group 1, child 0 into the list position that the click needs.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        View played = list.getExpandableListAdapter().getChildView(1, 0, false, null, list);
        assertEquals("三国群英传", text(played, "downloaded_title"));
        assertEquals(View.VISIBLE, find(played, "menu_layout").getVisibility());
        find(played, "downloaded_see_appinfo").performClick();
        // The played game's info button opens its detail page with the game's id taken from the
        // history data.
        assertEquals(101, ((AppInfo) nextStarted().getSerializableExtra("appinfo")).getAppId());

        // Deleting the only downloading entry empties the group and removes its partial file.
        find(list.getExpandableListAdapter().getChildView(0, 0, false, null, list), "downloading_delete").performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getExpandableListAdapter().getChildrenCount(0) == 0;
            }
        });
        assertFalse(partial.exists());
    }
}
