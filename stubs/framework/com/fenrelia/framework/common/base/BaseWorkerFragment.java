/*
 * Stand-in for the maker's framework (com.fenrelia.framework), which no registry serves: written
 * from this SDK's callers, with only the members that they use.
 */
package com.fenrelia.framework.common.base;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;

/**
 * Fragment counterpart of BaseWorkerFragmentActivity: a background thread from onCreate to
 * onDestroy, and a main-thread handler.
 */
public class BaseWorkerFragment extends Fragment {

    private Worker worker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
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
    public void onDestroy() {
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

    public void sendEmptyBackgroundMessageDelayed(int what, long delayMillis) {
        worker.background.sendEmptyMessageDelayed(what, delayMillis);
    }

    public void sendBackgroundMessageDelayed(Message msg, long delayMillis) {
        worker.background.sendMessageDelayed(msg, delayMillis);
    }

    public void sendUiMessage(Message msg) {
        worker.ui.sendMessage(msg);
    }

    public void sendEmptyUiMessage(int what) {
        worker.ui.sendEmptyMessage(what);
    }

    /**
     * May be called from any thread; the toast is shown on the main thread.
     */
    public void showToast(String text) {
        worker.toast(getActivity(), text);
    }
}
