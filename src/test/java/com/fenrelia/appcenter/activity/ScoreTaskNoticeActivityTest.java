/*
 * Tests that the score list's help button opens the task instructions screen. With no server
 * answer, that screen shows its failure tips under the instructions title. Once the server returns
 * the sample page, clicking the retry child of the tips loads the instructions into the web view
 * and hides the tips. The order matters: the server is stopped before the screen is built so that
 * the first load fails, and it is given the sample only just before the retry click.
 */
package com.fenrelia.appcenter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.fenrelia.appcenter.AppCenterSDK;
import com.fenrelia.appcenter.SdkTestSupport;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.file.Files;
import java.util.concurrent.Callable;

public class ScoreTaskNoticeActivityTest extends SdkTestSupport {

    @Test
    public void theHelpButtonShowsTheInstructionsAndRetriesAfterAFailure() throws Exception {
        init();
        AppCenterSDK.enterAppCenter(host);
        ScoreGameListActivity scoreList = Robolectric.buildActivity(ScoreGameListActivity.class, nextStarted())
                .setup().get();
        // The help click must come first, because the notice screen below is built from the intent
        // that nextStarted yields after it.
        find(scoreList, "ac_img_score_help").performClick();
        restartServer(null);
        ScoreTaskNoticeActivity screen = Robolectric.buildActivity(ScoreTaskNoticeActivity.class, nextStarted())
                .setup().get();
        final View tips = find(screen, "ac_tips_layout");
        final WebView web = find(screen, "ac_news_webview");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(tips).innerText().contains("加载失败");
            }
        });
        assertEquals("任务说明", text(screen.getWindow().getDecorView(), "common_tv_title"));

        restartServer(new String(Files.readAllBytes(SAMPLE.toPath()), "UTF-8"));
        ((ViewGroup) tips).getChildAt(2).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(web).getLastLoadDataWithBaseURL() != null;
            }
        });
        // The loaded data must begin with the instructions heading, which shows that the server's
        // page reached the web view and not only the failure tips.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.startsWith("<h3>任务说明</h3>"));
        assertEquals(View.GONE, tips.getVisibility());
    }
}
