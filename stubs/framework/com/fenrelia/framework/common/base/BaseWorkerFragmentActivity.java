/*
 * Stand-in for the maker's framework (com.fenrelia.framework), which no registry serves: written
 * from this SDK's callers, with only the members that they use.
 */
package com.fenrelia.framework.common.base;

import android.os.Bundle;
import android.os.Message;

/**
 * A screen with a background thread of its own: handleBackgroundMessage runs there and
 * handleUiMessage on the main thread. The thread ends with the screen.
 */
public class BaseWorkerFragmentActivity extends BaseFragmentActivity {

    private Worker worker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        worker = new Worker(getClass().getSimpleName()) {
            @Override
            void onBackground(Message msg) {
                handleBackgroundMessage(msg);
            }

            @Override
            void onUi(Message msg) {
                handleUiMessage(msg);
            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        worker.quit();
    }

    protected void handleBackgroundMessage(Message msg) {
    }

    protected void handleUiMessage(Message msg) {
    }

    public void sendEmptyBackgroundMessage(int what) {
        worker.background.sendEmptyMessage(what);
    }

    public void sendUiMessage(Message msg) {
        worker.ui.sendMessage(msg);
    }

    public void sendEmptyUiMessage(int what) {
        worker.ui.sendEmptyMessage(what);
    }

    public void sendEmptyUiMessageDelayed(int what, long delayMillis) {
        worker.ui.sendEmptyMessageDelayed(what, delayMillis);
    }
}
