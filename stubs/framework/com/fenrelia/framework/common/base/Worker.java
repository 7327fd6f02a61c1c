/*
 * Stand-in for the maker's framework (com.fenrelia.framework), which no registry serves: written
 * from this SDK's callers, with only the members that they use.
 */
package com.fenrelia.framework.common.base;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

/**
 * The background thread and the main-thread handler that a worker screen owns: network and
 * database work runs in onBackground, view work in onUi.
 */
abstract class Worker {

    private final HandlerThread thread;
    final Handler background;
    final Handler ui = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onUi(msg);
        }
    };

    Worker(String name) {
        thread = new HandlerThread(name);
        thread.start();
        background = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                onBackground(msg);
            }
        };
    }

    abstract void onBackground(Message msg);

    abstract void onUi(Message msg);

    /**
     * Shows a toast on the main thread, whichever thread asks.
     */
    void toast(final Context context, final String text) {
        ui.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Ends the thread with the screen and drops the view work still queued for it.
     */
    void quit() {
        thread.quit();
        ui.removeCallbacksAndMessages(null);
    }
}
