/*
 * Checks keyword search in AppSearchFragmentActivity, with searches fired as the IME search action
 * on the input. An empty keyword only raises a toast, and a keyword matching five games fills the
 * grid and hides the welcome panel. The clear icon empties the field, and a keyword with no match
 * shows the no-result panel over an empty grid.
 */
package com.fenrelia.appcenter.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;

import com.fenrelia.appcenter.SdkTestSupport;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

public class AppSearchFragmentActivityTest extends SdkTestSupport {

    @Test
    public void searchesByKeywordAndTellsOfNoResultAndAnEmptyKeyword() throws Exception {
        init();
        final AppSearchFragmentActivity screen = Robolectric.buildActivity(AppSearchFragmentActivity.class).setup().get();
        EditText input = find(screen, "pay_hot_game_search_edit");
        final GridView grid = find(screen, "gridview");

        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The main looper is run before the toast is read.
        idle();
        assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());

        input.setText("三国");
        // Text in the field is enough to show the clear icon, before any search runs.
        assertEquals(View.VISIBLE, find(screen, "img_clean_text").getVisibility());
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter().getCount() == 5;
            }
        });
        assertEquals("三国风云", text(grid.getAdapter().getView(1, null, grid), "app_name"));
        assertEquals(View.GONE, find(screen, "ll_search_welcome").getVisibility());

        find(screen, "img_clean_text").performClick();
        assertEquals("", input.getText().toString());
        input.setText("篮球");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return find(screen, "ll_search_no_result").getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(0, grid.getAdapter().getCount());
    }
}
