/*
 * Backs a list of score-award apps: each row shows an icon, title, award text and a download
 * button whose label, background and progress bar reflect install and download state. getView
 * binds a row, stores the AppInfo on the button, then updateButtonState reads it back to pick the
 * state. Icons load through ImageLoader and arrive later in imageLoaded, matched in parentView by
 * the url-position tag. One row at a time can show an expanded section, chosen by
 * expandedPosition. Paused downloads come from the downloadFiles map, which callers can read or
 * replace.
 */
package com.fenrelia.appcenter.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.kugou.download.DownloadFile;
import com.fenrelia.appcenter.common.AppCenterManager;
import com.fenrelia.appcenter.download2.DeviceInfo;
import com.fenrelia.appcenter.download2.DownloadHelper;
import com.fenrelia.appcenter.download2.ImageLoader;
import com.fenrelia.appcenter.download2.InstallHelper;
import com.fenrelia.appcenter.download2.ResourceUtil;
import com.fenrelia.appcenter.entity.AppInfo;
import com.fenrelia.appcenter.widgets.MagicButton;
import com.fenrelia.framework.download.DownloadServiceUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class ScoreListAdapter extends FadeInBaseAdapter implements
        ImageLoader.ImageLoadListener {

    private Context mContext;
    private LayoutInflater inflater;
    private ArrayList<AppInfo> datas;
    private ViewGroup parentView;
    private ImageLoader imageLoader;
    /**
     * One-based index of the expanded row; -1 matches no row because position plus one is never
     * below 1.
     */
    private int expandedPosition = -1;

    public ScoreListAdapter(Context context, ArrayList<AppInfo> items) {
        super(context);
        mContext = context;
        datas = items;
        inflater = LayoutInflater.from(context);
        imageLoader = new ImageLoader();
    }

    /**
     * Appends to the list passed to the constructor without notifying, so the caller must refresh
     * the list to show the new rows.
     */
    public void addData(ArrayList<AppInfo> items) {
        this.datas.addAll(items);
    }

    public void setExpandedPosition(int position) {
        expandedPosition = position;
    }

    @Override
    public int getCount() {
        // No null check: datas must be non-null, as passed to the constructor.
        return datas.size();
    }

    public AppInfo getAppInfo(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Paused downloads by download key, read only by updateButtonState; setDownloadFiles swaps in
     * a caller's map.
     */
    private HashMap<String, DownloadFile> downloadFiles = new HashMap<String, DownloadFile>();

    public HashMap<String, DownloadFile> getDownloadFileMap() {
        return downloadFiles;
    }

    public void setDownloadFiles(HashMap<String, DownloadFile> downloadFiles) {
        this.downloadFiles = downloadFiles;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // 初始化item的View
        parentView = parent;
        // parentView is set on every call above, not only on inflate, so imageLoaded always
        // searches the latest parent.
        ListViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(ResourceUtil.getLayoutId(mContext,
                    "ac_score_list_item"), null);
            holder = new ListViewHolder();
            holder.typeIcon = (ImageView) convertView.findViewById(ResourceUtil
                    .getId(mContext, "ac_app_type"));
            holder.appIcon = (ImageView) convertView.findViewById(ResourceUtil
                    .getId(mContext, "ac_app_icon"));
            holder.classView = (TextView) convertView.findViewById(ResourceUtil
                    .getId(mContext, "ac_app_class"));
            holder.titleView = (TextView) convertView.findViewById(ResourceUtil
                    .getId(mContext, "ac_app_title"));
            holder.actionButton = (MagicButton) convertView
                    .findViewById(ResourceUtil.getId(mContext, "ac_app_btn"));
            holder.expandLayout = (LinearLayout) convertView.findViewById(ResourceUtil.getId(mContext,
                    "ac_app_list_item_expand_layout"));
            holder.arrowIcon = (ImageView) convertView.findViewById(ResourceUtil.getId(mContext, "ac_app_type"));
            holder.fileSizeView = (TextView) convertView.findViewById(ResourceUtil.getId(mContext, "ac_app_filesize"));
            holder.progressBar = (ProgressBar) convertView
                    .findViewById(ResourceUtil.getId(mContext, "ac_app_bar"));

            // The holder is stored under the tag-id resource as a key, so the plain tag stays free
            // for the download key set below.
            convertView.setTag(ResourceUtil.getId(mContext,
                    "ac_tag_downloadfile"),
                    holder);
        }
        // The holder is read back from the tag for both new and recycled rows.
        holder = (ListViewHolder) convertView
                .getTag(ResourceUtil.getId(mContext,
                        "ac_tag_downloadfile"));

            // 初始化数据
            final AppInfo info = datas.get(position);
            String key = info.getDownloadFileKey();
            // The row's plain tag becomes the download key, overwriting any key left from a
            // previous binding of a recycled row.
            convertView.setTag(key);
            if (info != null) {
                String urlString = info.getIconUrl();
                // The icon url plus the position keeps tags distinct per row: url u at position 5
                // gives "u-5".
                String imageUrlKey = urlString + "-" + position;
                String imagePath = AppCenterManager.getInstance().getImagePath()
                        + DeviceInfo.getFileNameFromUrl(urlString);
                holder.appIcon.setTag(imageUrlKey);
                final Bitmap icon = imageLoader
                        .loadImage(mContext, imageUrlKey, urlString,
                                imagePath, this);
                if (icon == null) {
                    holder.appIcon.setImageResource(ResourceUtil.getDrawableId(
                            mContext, "ac_app_icon_default"));
                } else {
                    holder.appIcon.setImageBitmap(icon);
                    fadeIn(holder.appIcon);
                }
                holder.titleView.setText(info.getAppName());
            holder.fileSizeView.setText(info.getScoreAwardText());
                // updateButtonState reads this tag, so it must be set before that call.
                holder.actionButton.setTag(info);
            }
            updateButtonState(holder);
            // 展开的效果
            if (expandedPosition == position + 1) {
                // This branch runs when expandedPosition equals position plus one:
                // setExpandedPosition(3) expands the row at position 2, shows the up arrow and the
                // extra layout, and every other row collapses.
                holder.arrowIcon.setImageResource(ResourceUtil.getDrawableId(context,
                        "ac_group_arrow_up"));
                holder.expandLayout.setVisibility(View.VISIBLE);
            } else {
                holder.expandLayout.setVisibility(View.GONE);
                holder.arrowIcon.setImageResource(ResourceUtil.getDrawableId(context,
                        "ac_group_arrow_down"));
            }
        return convertView;
    }

    @Override
    public void imageLoaded(Bitmap bitmap, String imageUrl) {
        if (parentView != null) {
            View view = parentView.findViewWithTag(imageUrl);
            if (view != null && view instanceof ImageView) {
                final ImageView iv = (ImageView) view;
                if (bitmap != null) {
                    iv.setImageBitmap(bitmap);
                    fadeIn(iv);
                }
            }
        }
    }

    /**
     * Same state order as the grid adapter: installed, downloading, waiting, installing, download
     * finished, paused, and otherwise not downloaded. Here only the button label, button
     * background and progress bar change.
     */
    public void updateButtonState(ListViewHolder holder) {
        String key = null;
        String pkgName = null;
        Object o = holder.actionButton.getTag();
        if (o != null) {
            if (o instanceof AppInfo) {
                AppInfo appInfo = (AppInfo) o;
                key = appInfo.getDownloadFileKey();
                pkgName = appInfo.getPackageName();
            } else if (o instanceof DownloadFile) {
                DownloadFile df = (DownloadFile) o;
                key = df.getKey();
                pkgName = df.getExt2();
            }
        }
        // With a tag that is neither AppInfo nor DownloadFile, pkgName is null and is passed on as
        // null.
        boolean isInstall = DeviceInfo.isAppInstalled(mContext, pkgName);
        if (isInstall) {
            holder.actionButton.setText("打开");
            holder.actionButton.setBackgroundResource(ResourceUtil.getDrawableId(
                    context, "ac_selector_download_open"));
            holder.progressBar.setVisibility(View.GONE);
        } else {
            boolean isDownloading = DownloadServiceUtil.isDownloading(key);
            boolean isWaiting = false;
            if (!isDownloading) {
                isWaiting = DownloadServiceUtil.isInWaittingQueue(key);
            }
            if (isDownloading) {
                holder.progressBar.setVisibility(View.VISIBLE);
                // If the service has no file for the key, the bar becomes visible but the label
                // and progress stay as the previous binding left them.
                DownloadFile df = DownloadServiceUtil.getDownloadFile(key);
                if (df != null) {
                    int percent = DownloadHelper.getPercent(df);
                    holder.actionButton.setBackgroundColor(Color.TRANSPARENT);
                    holder.actionButton.setText(percent + "%");
                    holder.progressBar.setProgress(percent);
                }
            } else if (isWaiting) {
                holder.actionButton.setBackgroundColor(Color.TRANSPARENT);
                holder.actionButton.setText("等待中..");
                holder.progressBar.setVisibility(View.GONE);
                // The progress is preset from the queued file even though the bar stays hidden in
                // this state.
                DownloadFile df = DownloadServiceUtil.getDownloadFile(key);
                if (df != null) {
                    holder.progressBar.setProgress(DownloadHelper
                            .getPercent(df));
                }
            } else if (InstallHelper.getInstance().isInstalling(pkgName)) {
                holder.progressBar.setVisibility(View.GONE);
                holder.actionButton.setText("安装中..");
                holder.actionButton.setBackgroundResource(ResourceUtil.getDrawableId(
                        context, "ac_selector_download_install"));
            } else if (DownloadHelper.isDownloadFinished(key)) {
                holder.actionButton.setText("安装");
                holder.actionButton.setBackgroundResource(ResourceUtil.getDrawableId(
                        context, "ac_selector_download_install"));
                holder.progressBar.setVisibility(View.GONE);
            } else if (downloadFiles.containsKey(key)) {
                holder.actionButton.setText("继续");
                holder.actionButton.setBackgroundColor(Color.TRANSPARENT);
                long read = downloadFiles.get(key).getHaveRead();
                long total = downloadFiles.get(key).getFileSize();
                // Example: 3 MB read of 12 MB gives 25.0 and a progress of 25. When read equals
                // total, the bar's visibility is left unchanged.
                if (read != total) {
                    float percent = ((float) read / (float) total) * 100;
                    holder.progressBar.setProgress((int) percent);
                    holder.progressBar.setVisibility(View.VISIBLE);
                }
            } else {
                holder.actionButton.setText("下载");
                holder.actionButton.setBackgroundResource(ResourceUtil.getDrawableId(
                        context, "ac_selector_download_start"));
                holder.progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Delegates to ImageLoader; icons already shown stay until their rows are rebound.
     */
    public void clearImageCache() {
        if (imageLoader != null) {
            imageLoader.clearCache();
        }
    }

    class ListViewHolder {

        /** 分类图标 **/
        ImageView typeIcon;
        /** ICON **/
        ImageView appIcon;
        /** 标题 **/
        TextView titleView;
        TextView classView;
        ImageView arrowIcon;
        /** 被展开的布局 **/
        LinearLayout expandLayout;
        /** 进度条 **/
        ProgressBar progressBar;
        TextView fileSizeView;
        /** 操作按钮 **/
        MagicButton actionButton;
    }

    @Override
    public Object getItem(int position) {
        // Delegates to getAppInfo, so a position outside the list throws from ArrayList.get.
        return getAppInfo(position);
    }
}
