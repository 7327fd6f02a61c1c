package com.fenrelia.appcenter.widgets;

import android.content.Context;
import android.widget.OverScroller;

/**
 * The scroller of CustomScrollView's flings.
 */
public class NewOverScroller extends OverScroller {

    public NewOverScroller(Context context) {
        super(context);
    }
}
