/*
 * Stand-in for the maker's framework (com.fenrelia.framework), which no registry serves: written
 * from this SDK's callers, with only the members that they use.
 */
package com.fenrelia.framework.common.base;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

public class BaseFragmentActivity extends FragmentActivity {

    /**
     * May be called from any thread; the toast is shown on the main thread.
     */
    public void showToast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseFragmentActivity.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void hideSoftInput(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }
}
