/*
 * Base expandable-list adapter that answers counts, items and ids from two parallel lists kept by
 * reference. Group and child views and configureHeader are left to subclasses. The context and
 * list view given to the constructor are not stored. Ids are positions and hasStableIds is false,
 * so ids shift whenever the lists change.
 */
package com.fenrelia.appcenter.widgets;

import android.content.Context;
import android.view.View;
import android.widget.BaseExpandableListAdapter;

import java.util.List;

/**
 * Adapter over a list of groups and, in the same order, their child lists. The child lists are
 * kept by reference, so the caller fills them in place; a group whose list is not there yet has no
 * children.
 */
public abstract class PinnedHeaderExpandableListAdapter extends BaseExpandableListAdapter {

    private final List<Object> groups;
    private final List<List<Object>> children;

    public PinnedHeaderExpandableListAdapter(Context context, PinnedHeaderExpandableListView listView,
                                             List<Object> groups, List<List<Object>> children) {
        this.groups = groups;
        this.children = children;
    }

    /**
     * Fills the pinned header and the header scrolling out for the item at the top of the list.
     */
    public abstract void configureHeader(View pinnedHeader, View outHeader, int groupPosition,
                                         int childPosition, int alpha);

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // For example, three groups with only two child lists give group 2 zero children instead
        // of an index error.
        return groupPosition < children.size() ? children.get(groupPosition).size() : 0;
    }

    public boolean isGroupHasChilds(int groupPosition) {
        return getChildrenCount(groupPosition) > 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Unlike getChildrenCount, this does not check that the group's list exists; call it only
        // for positions counted there.
        return children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
