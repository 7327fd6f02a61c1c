/*
 * An expandable list that passes group clicks to an optional listener while keeping the default
 * expand and collapse.
 */
package com.fenrelia.appcenter.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;

/**
 * 分组列表：组的点击告知 OnExpandableGroupClickListener，展开和收起照常进行
 */
public class PinnedHeaderExpandableListView extends ExpandableListView {

    public interface OnExpandableGroupClickListener {
        void onGroupClick(ExpandableListView parent, View v, int groupPosition, long id);
    }

    private OnExpandableGroupClickListener mGroupClickListener;

    public PinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The forwarder reads the field at click time, so the listener may be set before or after
        // construction. A later setOnGroupClickListener on this list replaces the forwarder, and
        // the listener then hears no clicks.
        setOnGroupClickListener(new OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                if (mGroupClickListener != null) {
                    mGroupClickListener.onGroupClick(parent, v, groupPosition, id);
                }
                // false: the list still expands or collapses the group
                return false;
            }
        });
    }

    public void setOnExpandableGroupClickListener(OnExpandableGroupClickListener listener) {
        mGroupClickListener = listener;
    }
}
