/*
 * Covers ScoreGameListActivity, the score-task game list that the SDK opens on enterAppCenter. It
 * checks the first page of 20 games, paging to 25 when scrolled to the end, failures of the first
 * and later pages, the empty list, and expanding rows. open follows the real entry path, starting
 * the activity from the intent that enterAppCenter queued. waitUntilLoaded, tips and rows read the
 * screen's state, and scrollToEnd drives the paging by hand.
 */
package com.fenrelia.appcenter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.fenrelia.appcenter.AppCenterSDK;
import com.fenrelia.appcenter.SdkTestSupport;
import com.fenrelia.appcenter.adapter.ScoreListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.concurrent.Callable;

public class ScoreGameListActivityTest extends SdkTestSupport {

    private ScoreGameListActivity screen;
    private ListView list;

    private void open() throws Exception {
        init();
        AppCenterSDK.enterAppCenter(host);
        screen = Robolectric.buildActivity(ScoreGameListActivity.class, nextStarted()).setup().get();
        list = find(screen, "ac_app_list");
        waitUntilLoaded();
    }

    private void waitUntilLoaded() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Loaded means the loading tips are gone and either the list or some other tips
                // are showing, which covers success, failure and empty answers alike.
                return !tips().startsWith("正在加载") && (list.getVisibility() == View.VISIBLE || tips().length() > 0);
            }
        });
    }

    private String tips() {
        View tips = find(screen, "ac_tips_layout");
        return tips.getVisibility() == View.VISIBLE ? shadowOf(tips).innerText() : "";
    }

    private ScoreListAdapter rows() {
        // The list carries header and footer views, so its adapter is a HeaderViewListAdapter
        // wrapping the ScoreListAdapter that holds the rows.
        return (ScoreListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private void scrollToEnd() throws Exception {
        // Selecting the last item moves the list to its end; after 100 ms of looper time for
        // layout, the idle scroll state is passed straight to the activity's listener.
        list.setSelection(list.getCount() - 1);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        screen.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Test
    public void entersWithTheFirstPageOfScoreGames() throws Exception {
        // A paused download stored before init is expected to show as 1 on the message red point.
        storeDownload("http://dl.games.example/apk/paused.apk", 4, "/x/paused.apk.temp", 5, 10);
        open();
        View window = screen.getWindow().getDecorView();
        assertEquals("玩游戏赚豪礼", text(window, "common_tv_title"));
        assertEquals(20, rows().getCount());
        assertEquals("下载游戏并用同一账号登录，5分钟后奖励发到你的账号。", text(window, "ac_list_header_note_text"));
        View row = rows().getView(0, null, list);
        assertEquals("三国群英传", text(row, "ac_app_title"));
        assertEquals("下载并登录送10金币", text(row, "ac_app_filesize"));
        assertEquals("下载", text(row, "ac_app_btn"));
        assertEquals("1", text(window, "ac_message_red_point"));
        // The first page is requested from Start=1.
        assertTrue(requests("game/SingleGamesList").get(0).contains("Start=1"));
        waitForRequest("stat/IntegralWall", "cmd=1");
    }

    @Test
    public void scrollingToTheEndLoadsTheLastPageAndDropsTheFooter() throws Exception {
        open();
        // After the first page the list has one footer.
        assertEquals(1, list.getFooterViewsCount());
        scrollToEnd();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows().getCount() == 25;
            }
        });
        // Pages hold 20, so the second request starts at 21; its 5 games make 25, and because it
        // is the last page the footer is removed.
        assertEquals(0, list.getFooterViewsCount());
        assertTrue(requests("game/SingleGamesList").get(1).contains("Start=21"));
    }

    @Test
    public void aFailedPageIsAskedForAgain() throws Exception {
        open();
        restartServer(null);
        scrollToEnd();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.mPageIndex == 1;
            }
        });
        // A failed later page leaves the page index at 1, the first 20 rows in place and no tips,
        // so the next scroll asks for Start=21 again.
        assertEquals(20, rows().getCount());
        assertEquals("", tips());
        restartServer(new String(java.nio.file.Files.readAllBytes(SAMPLE.toPath()), "UTF-8"));
        scrollToEnd();
        waitForRequest("game/SingleGamesList", "Start=21");
    }

    @Test
    public void aFailedFirstPageShowsTipsWhoseRefreshLoadsAgain() throws Exception {
        // The server is stopped before open, so the first page fails and tips show instead of
        // rows.
        restartServer(null);
        open();
        assertTrue(tips().contains("加载失败"));
        restartServer(new String(java.nio.file.Files.readAllBytes(SAMPLE.toPath()), "UTF-8"));
        ((android.view.ViewGroup) find(screen, "ac_tips_layout")).getChildAt(2).performClick();
        // The tips panel's third child acts as the refresh; a successful load hides the panel.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows().getCount() == 20;
            }
        });
        assertEquals(View.GONE, find(screen, "ac_tips_layout").getVisibility());
    }

    @Test
    public void noScoreGamesShowsTheEmptyView() throws Exception {
        // Valid JSON with an empty games array is an empty answer, unlike a stopped server, and
        // shows the empty tips.
        restartServer("{\"note\": \"\", \"games\": []}");
        open();
        assertEquals("暂时没有可做的任务", tips());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void aClickExpandsARowAndASecondCollapsesIt() throws Exception {
        open();
        // List positions count the header view as 0, so position 2 is adapter row 1; only that row
        // expands.
        list.performItemClick(null, 2, 2);
        assertEquals(View.VISIBLE, find(rows().getView(1, null, list), "ac_app_list_item_expand_layout").getVisibility());
        assertEquals(View.GONE, find(rows().getView(0, null, list), "ac_app_list_item_expand_layout").getVisibility());
        // A second click on the same row collapses it.
        list.performItemClick(null, 2, 2);
        assertEquals(View.GONE, find(rows().getView(1, null, list), "ac_app_list_item_expand_layout").getVisibility());
    }
}
