/*
 * A Dialog whose style resource is chosen by the caller and passed unchanged to Dialog's
 * constructor.
 */
package com.fenrelia.appcenter.widgets;

import android.app.Dialog;
import android.content.Context;

/**
 * Base of the SDK's dialogs: a Dialog with the given theme.
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context, int theme) {
        super(context, theme);
    }
}
