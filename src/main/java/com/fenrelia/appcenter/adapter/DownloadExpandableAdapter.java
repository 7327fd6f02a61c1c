/*
 * Feeds an expandable list with pinned headers that shows two kinds of rows: group 0 holds
 * in-progress downloads as DownloadFile objects, and every other group holds installed-app entries
 * as AppInfo objects. Each child row inflates one layout with both panels and shows only the one
 * that matches its group. Icons load through ImageLoader, which can return a cached bitmap at once
 * or call imageLoaded later. That callback finds the target ImageView by searching the list for a
 * tag that binding put on the view. Row state for the action menu is kept in this adapter, and
 * toggleMenu or hideMenu redraws the list.
 */
package com.fenrelia.appcenter.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kugou.download.DownloadFile;
import com.fenrelia.appcenter.common.AppCenterManager;
import com.fenrelia.appcenter.entity.AppInfo;
import com.fenrelia.appcenter.download2.DeviceInfo;
import com.fenrelia.appcenter.download2.DownloadHelper;
import com.fenrelia.appcenter.download2.ImageLoader;
import com.fenrelia.appcenter.download2.ResourceUtil;
import com.fenrelia.appcenter.widgets.MagicButton;
import com.fenrelia.appcenter.widgets.PinnedHeaderExpandableListAdapter;
import com.fenrelia.appcenter.widgets.PinnedHeaderExpandableListView;

import java.util.List;

/**
 * Click listeners are set from outside and attached to buttons while rows are bound, so they must
 * be set before the list draws its rows. Otherwise the buttons get a null listener.
 */
public class DownloadExpandableAdapter extends PinnedHeaderExpandableListAdapter
        implements ImageLoader.ImageLoadListener {

    /**
     * The holder caches the title view so recycled group rows skip findViewById.
     */
    class GroupHolder {
        TextView titleView;
    }

    private Context context;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;

    public DownloadExpandableAdapter(Context context, PinnedHeaderExpandableListView listView,
                                     List<Object> groups, List<List<Object>> children) {
        super(context, listView, groups, children);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(
                       Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader();
    }

    private View.OnClickListener deleteListener;
    private View.OnClickListener shareListener;
    private View.OnClickListener seeInfoListener;

    public void setDeleteListener(View.OnClickListener listener) {
        this.deleteListener = listener;
    }

    public void setShareListener(View.OnClickListener listener) {
        this.shareListener = listener;
    }

    public void setSeeInfoListener(View.OnClickListener listener) {
        this.seeInfoListener = listener;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        GroupHolder holder;
        if (convertView == null) {
            // Layouts and ids are looked up by name at run time through ResourceUtil rather than
            // through generated R constants.
            convertView = inflater.inflate(ResourceUtil.getLayoutId(context, "ac_download_group_item"),
                                           null);
            holder = new GroupHolder();
            holder.titleView = (TextView) convertView.findViewById(
                                   ResourceUtil.getId(context, "download_title"));
            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }
        // The title is rebuilt on every bind so the count tracks the current children.
        holder.titleView.setText(buildGroupTitle(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        // The first parent passed here is kept for imageLoaded; callbacks that arrive before any
        // child row has been bound are ignored.
        if (parentView == null) {
            parentView = parent;
        }
        if (convertView == null) {
            convertView = inflater.inflate(ResourceUtil.getLayoutId(context, "ac_download_child_item"),
                                           null);
        }
        View downloadingPanel = convertView.findViewById(ResourceUtil.getId(context,
                                 "downloading_pannel"));
        View downloadedPanel = convertView.findViewById(ResourceUtil.getId(context,
                                "downloaded_pannel"));
        // Position 0 is the only downloading group. getChild is cast to DownloadFile there and to
        // AppInfo for every other group, so the group and child lists must keep that layout.
        if (groupPosition == 0) {
            downloadingPanel.setVisibility(View.VISIBLE);
            downloadedPanel.setVisibility(View.GONE);
            bindDownloadingPanel(groupPosition, childPosition, downloadingPanel);
        } else {
            downloadingPanel.setVisibility(View.GONE);
            downloadedPanel.setVisibility(View.VISIBLE);
            bindDownloadedPanel(groupPosition, childPosition, downloadedPanel);
        }
        return convertView;
    }

    private String buildGroupTitle(int groupPosition) {
        StringBuilder title = new StringBuilder();
        // The group object's string form is followed by its child count, e.g. a group "Downloads"
        // with 3 children gives "Downloads(3)".
        title.append(getGroup(groupPosition));
        title.append("(");
        title.append(getChildrenCount(groupPosition));
        title.append(")");
        return title.toString();
    }

    private void bindHeader(View header, int groupPosition) {
    }

    private void bindDownloadingPanel(int groupPosition, int position,
                                       View downloadingPanel) {
        DownloadFile downloadFile = (DownloadFile) getChild(groupPosition, position);
        String title = downloadFile.getDisplayName();
        String key = downloadFile.getKey();
        String iconUrl = downloadFile.getExt1();
        // The panel carries two tags, the plain tag holding the download key and a resource-id tag
        // holding the DownloadFile, so code holding the panel can recover either one.
        downloadingPanel.setTag(key);
        downloadingPanel.setTag(ResourceUtil.getId(context, "ac_tag_downloadfile"), downloadFile);
        ImageView iconView = (ImageView) downloadingPanel.findViewById(ResourceUtil.getId(context,
                             "downloading_icon"));
        TextView titleView = (TextView) downloadingPanel.findViewById(ResourceUtil.getId(context,
                             "downloading_title"));
        ProgressBar progressBar = (ProgressBar) downloadingPanel.findViewById(ResourceUtil.getId(
                                      context, "downloading_progressbar"));
        TextView introView = (TextView) downloadingPanel.findViewById(ResourceUtil.getId(context,
                             "downloading_intro"));
        View deleteButton = downloadingPanel.findViewById(ResourceUtil.getId(context,
                            "downloading_delete"));
        MagicButton downloadingBtn = (MagicButton) downloadingPanel.findViewById(ResourceUtil.getId(
                                         context, "downloading_btn"));
        deleteButton.setOnClickListener(deleteListener);
        // Each delete click reaches the shared listener with the row's DownloadFile as the view
        // tag, which is how that listener knows which download to act on.
        deleteButton.setTag(downloadFile);
        titleView.setText(title);
        downloadingBtn.setTag(downloadFile);
        // The button reads its state from the DownloadFile just set as its tag, so setTag must
        // come first.
        downloadingBtn.updateState();
        progressBar.setProgress(DownloadHelper.getPercent(downloadFile));
        introView.setText(DownloadHelper.getSpeedText(downloadFile));
        String localPath = AppCenterManager.getInstance().getImagePath() +
                           DeviceInfo.getFileNameFromUrl(iconUrl);
        // Adding group and child position makes the key unique per row even when two rows share an
        // icon URL, e.g. "icon.png-0-2".
        String iconKey = iconUrl + "-" + groupPosition + "-" + position;
        // The tag must be set before loadImage so a callback that fires later can find this view
        // by its key.
        iconView.setTag(iconKey);
        Bitmap bitmap = imageLoader.loadImage(context, iconKey, iconUrl, localPath, this);
        if (bitmap != null) {
            iconView.setImageBitmap(bitmap);
        } else {
            iconView.setImageBitmap(null);
        }
    }

    private void bindDownloadedPanel(int groupPosition, int position,
                                      View downloadedPanel) {
        AppInfo appInfo = (AppInfo) getChild(groupPosition, position);
        long size = appInfo.getFileSize();
        String iconUrl = appInfo.getIconUrl();
        String key = appInfo.getPackageName();
        ImageView iconView = (ImageView) downloadedPanel.findViewById(ResourceUtil.getId(context,
                             "downloaded_icon"));
        TextView titleView = (TextView) downloadedPanel.findViewById(ResourceUtil.getId(context,
                             "downloaded_title"));
        TextView introView = (TextView) downloadedPanel.findViewById(ResourceUtil.getId(context,
                             "downloaded_intro"));
        Button shareView = (Button) downloadedPanel.findViewById(ResourceUtil.getId(context,
                           "downloaded_share"));
        MagicButton downloadedBtn = (MagicButton) downloadedPanel.findViewById(ResourceUtil.getId(
                                        context, "downloaded_btn"));
        RelativeLayout menuLayout = (RelativeLayout) downloadedPanel.findViewById(ResourceUtil.getId(
                                        context, "menu_layout"));
        // The menu opens on one row only: the selected group and child, and only while menuShown
        // is true. Rebinding after toggleMenu or hideMenu applies the change.
        if (selectedGroup == groupPosition && selectedChild == position && menuShown) {
            menuLayout.setVisibility(View.VISIBLE);
        } else {
            menuLayout.setVisibility(View.GONE);
        }
        Button openView = (Button) downloadedPanel.findViewById(ResourceUtil.getId(context,
                          "downloaded_see_appinfo"));
        // The see-info and share buttons are given the row's AppInfo as their tag so the shared
        // listeners know which app was chosen.
        openView.setTag(appInfo);
        openView.setOnClickListener(seeInfoListener);
        shareView.setTag(appInfo);
        shareView.setOnClickListener(shareListener);
        downloadedBtn.setTag(appInfo);
        downloadedBtn.updateState();
        String localPath = AppCenterManager.getInstance().getImagePath() +
                           DeviceInfo.getFileNameFromUrl(iconUrl);
        // The key has the same form as on downloading rows, but a different group position keeps
        // the two kinds apart.
        String iconKey = iconUrl + "-" + groupPosition + "-" + position;
        iconView.setTag(iconKey);
        Bitmap bitmap = imageLoader.loadImage(context, iconKey, iconUrl, localPath, this);
        if (bitmap != null) {
            iconView.setImageBitmap(bitmap);
        } else {
            iconView.setImageBitmap(null);
        }
        titleView.setText(appInfo.getAppName());
        introView.setText(DeviceInfo.formatFileSize(size));
    }

    @Override
    public void imageLoaded(Bitmap bitmap, String iconKey) {
        if (parentView != null) {
            // If the row scrolled away and was rebound, its icon tag has changed and no view
            // matches, so a late bitmap is dropped rather than put on the wrong row.
            View iconView = parentView.findViewWithTag(iconKey);
            if (iconView != null && iconView instanceof ImageView) {
                ImageView imageView = (ImageView) iconView;
                // A null bitmap leaves the view as binding left it, cleared.
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                } 
            }
        }
    }

    private ViewGroup parentView;
    private boolean menuShown = false;
    /**
     * The value -1 in both selection fields means no row has been selected yet.
     */
    private int selectedGroup = -1;
    private int selectedChild = -1;
    
    /**
     * Tapping the same row flips the menu, while tapping another row moves it there and shows it.
     * For example, toggleMenu(1,2) twice shows then hides it, and a following toggleMenu(1,3)
     * shows it on the new row.
     */
    public void toggleMenu(int groupPosition, int position) {
        if (selectedGroup == groupPosition && selectedChild == position) {
            menuShown = !menuShown;
        } else {
            menuShown = true;
        }
        this.selectedGroup = groupPosition;
        this.selectedChild = position;
        notifyDataSetChanged();
    }
    
    /**
     * The selected row is kept, so the next toggleMenu on that same row shows the menu again.
     */
    public void hideMenu() {
        menuShown = false;
        notifyDataSetChanged();
    }

    @Override
    public void configureHeader(View header, View outHeader, int groupPosition,
                                int childPosition, int alpha) {
        bindHeader(header, groupPosition);
        bindHeader(outHeader, groupPosition);
    }
}
