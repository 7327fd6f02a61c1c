/*
 * A ListView with only the XML constructor; it adds nothing of its own to measuring or touch
 * handling.
 */
package com.fenrelia.appcenter.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A list that CustomScrollView scrolls as a part of itself, never by its own touch.
 */
public class InnerListView extends ListView {

    public InnerListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
