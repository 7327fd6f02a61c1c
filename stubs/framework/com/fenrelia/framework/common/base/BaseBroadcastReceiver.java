/*
 * Stand-in for the maker's framework (com.fenrelia.framework), which no registry serves: written
 * from this SDK's callers, with only the members that they use.
 */
package com.fenrelia.framework.common.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A receiver whose base onReceive does nothing, so subclasses may call super.
 */
public class BaseBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
