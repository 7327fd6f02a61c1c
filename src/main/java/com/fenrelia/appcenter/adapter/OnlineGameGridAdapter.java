/*
 * Fills a grid of online games, one cell per AppInfo, with the app name, an icon and a download
 * button whose icon, label, colors, background and progress bar follow the app's install and
 * download state. getView inflates or recycles a cell and binds the icon through bindItem. It then
 * stores the AppInfo as the button tag and calls updateButtonState, which reads that tag back to
 * get the download key and package name. A cached icon is shown at once; otherwise imageLoaded
 * later finds the ImageView inside parentView by its tag. refreshItem rebinds only one visible
 * cell's icon.
 */
package com.fenrelia.appcenter.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.kugou.download.DownloadFile;
import com.fenrelia.appcenter.activity.GameDetailActivity;
import com.fenrelia.appcenter.common.AppCenterManager;
import com.fenrelia.appcenter.common.FadeInAdapter;
import com.fenrelia.appcenter.download2.DeviceInfo;
import com.fenrelia.appcenter.download2.DownloadHelper;
import com.fenrelia.appcenter.download2.ImageLoader;
import com.fenrelia.appcenter.download2.InstallHelper;
import com.fenrelia.appcenter.download2.ResourceUtil;
import com.fenrelia.appcenter.entity.AppInfo;
import com.fenrelia.appcenter.widgets.MagicButton;
import com.fenrelia.framework.download.DownloadServiceUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class OnlineGameGridAdapter extends FadeInAdapter<AppInfo> implements
        ImageLoader.ImageLoadListener {
    private Context mContext;
    private LayoutInflater inflater;
    private List<AppInfo> items;
    /**
     * The grid handed to getView, captured only when a new cell is inflated; imageLoaded and
     * refreshItem search it, so neither can reach a cell before the first getView.
     */
    private ViewGroup parentView;
    private ImageLoader imageLoader;
    /**
     * Paused downloads keyed by download file key. The adapter only reads this map in
     * updateButtonState and never fills it itself, so callers fill it through getDownloadFileMap.
     */
    private HashMap<String, DownloadFile> downloadFiles = new HashMap<String, DownloadFile>();
    private DisplayMetrics metrics;
    /**
     * Display density, used as the dp-to-pixel factor for drawable bounds and padding; with
     * density 2.0, 12 becomes 24 px and a padding of 5 becomes 10 px.
     */
    private float scale;

    /**
     * The layout resource passed up is 0 because getView inflates its own layout by name. The same
     * list object is kept in items, and getCount, getView, addAll and clear all work on it, so
     * changes show up in the caller's list.
     */
    public OnlineGameGridAdapter(Context context, List<AppInfo> items) {
        super(context, 0, items);
        this.mContext = context;
        inflater = (LayoutInflater) this.mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        imageLoader = new ImageLoader();
        metrics = context.getResources().getDisplayMetrics();
        scale = metrics.density;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the grid shows no cells instead of failing.
        return items != null ? items.size() : 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final GridViewHolder holder;
        // Child views are looked up only on a fresh inflate; a recycled cell reuses the holder
        // already stored on it.
        if (convertView == null) {
            parentView = parent;
            convertView = inflater.inflate(ResourceUtil.getLayoutId(mContext,
                    "ac_item_online_game_gridview"), null);
            holder = new GridViewHolder();
            holder.layoutDownload = convertView.findViewById(ResourceUtil.getId(
                    mContext, "pay_layout_download"));
            holder.layoutLogo = convertView.findViewById(ResourceUtil.getId(
                    mContext, "pay_layout_logo"));
            holder.nameView = (TextView) convertView.findViewById(ResourceUtil
                    .getId(mContext, "app_name"));
            holder.logoView = (ImageView) convertView.findViewById(ResourceUtil
                    .getId(mContext, "app_logo"));
            holder.actionButton = (MagicButton) convertView
                    .findViewById(ResourceUtil.getId(mContext, "app_btn"));
            holder.progressBar = (ProgressBar) convertView
                    .findViewById(ResourceUtil.getId(mContext, "app_bar"));
            holder.coverText = (TextView) convertView.findViewById(ResourceUtil
                    .getId(mContext, "pay_tv_cover"));
            holder.logoCoverText = (TextView) convertView
                    .findViewById(ResourceUtil.getId(mContext, "pay_tv_logo_cover"));
            // The holder is stored under the layout id as a keyed tag, leaving the plain tag free
            // for the download key that bindItem writes.
            convertView.setTag(ResourceUtil.getLayoutId(mContext,
                    "ac_item_online_game_gridview"), holder);
        } else {
            holder = (GridViewHolder) convertView.getTag(ResourceUtil.getLayoutId(mContext,
                    "ac_item_online_game_gridview"));
        }
        final AppInfo info = items.get(position);

        // Any exception while setting the name is printed and binding carries on with the icon and
        // button.
        try {
            holder.nameView.setText(info.getAppName());
        } catch (Exception e) {
            e.printStackTrace();
        }


        bindItem(info, position, holder, convertView);

        // updateButtonState takes its key and package name from this tag, so the tag must be set
        // before the call below; a recycled cell would otherwise show the previous app's state.
        holder.actionButton.setTag(info);

        updateButtonState(holder);

        // The item is looked up again at click time by the captured position. mContext must be a
        // FragmentActivity, or the cast throws.
        holder.logoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppInfo appInfo = getItem(position);
                mContext.startActivity(GameDetailActivity.createIntent(
                        (FragmentActivity) mContext, appInfo));
            }
        });

        // The logo overlay shows while the finger is down or moving and hides on up and on every
        // other action, such as cancel. Returning false leaves the event unconsumed, so the click
        // listener above still fires.
        holder.logoView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    holder.logoCoverText.setVisibility(View.VISIBLE);
                    break;
                case MotionEvent.ACTION_UP:
                    holder.logoCoverText.setVisibility(View.GONE);
                    break;
                case MotionEvent.ACTION_MOVE:
                    holder.logoCoverText.setVisibility(View.VISIBLE);
                    break;
                default:
                    holder.logoCoverText.setVisibility(View.GONE);
                    break;
                }

                return false;
            }
        });

        // Same pressed-overlay handling as the logo, here for the button's cover text; returning
        // false lets the button still receive its click.
        holder.actionButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    holder.coverText.setVisibility(View.VISIBLE);
                    break;
                case MotionEvent.ACTION_UP:
                    holder.coverText.setVisibility(View.GONE);
                    break;
                case MotionEvent.ACTION_MOVE:
                    holder.coverText.setVisibility(View.VISIBLE);
                    break;
                default:
                    holder.coverText.setVisibility(View.GONE);
                    break;
                }

                return false;
            }
        });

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

    final class GridViewHolder {
        View layoutDownload;
        View layoutLogo;
        TextView nameView;
        ImageView logoView;
        MagicButton actionButton;
        ProgressBar progressBar;
        TextView coverText;
        TextView logoCoverText;
    }

    /**
     * Appends to the shared list and redraws. If items is null, nothing is added and no refresh
     * happens.
     */
    public void addAll(Collection<? extends AppInfo> collection) {
        if (items != null) {
            items.addAll(collection);
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the live map, so entries a caller adds here change what updateButtonState shows on
     * the next bind.
     */
    public HashMap<String, DownloadFile> getDownloadFileMap() {
        return downloadFiles;
    }

    /**
     * Picks exactly one state in a fixed order: installed, downloading, waiting, installing,
     * download finished, paused (present in downloadFiles), and otherwise not downloaded. Each
     * state sets the left drawable, label, text color, background and progress bar of the holder.
     */
    public void updateButtonState(GridViewHolder viewHolder) {
        String key = null;
        String pkgName = null;
        // The tag may hold an AppInfo or a DownloadFile. With any other value or null, key and
        // pkgName stay null and are passed on as null.
        Object o = viewHolder.actionButton.getTag();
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

        // Reset to transparent first; every branch except downloading-with-no-file then sets its
        // own background.
        viewHolder.layoutDownload.setBackgroundColor(mContext.getResources()
                .getColor(ResourceUtil.getColorId(mContext, "ac_common_transparent")));

        // An installed app wins over any download record for the same key.
        boolean isInstall = DeviceInfo.isAppInstalled(getContext(), pkgName);
        if (isInstall) {
            Drawable d = mContext.getResources().getDrawable(
                    ResourceUtil.getDrawableId(getContext(), "ac_icon_launcher"));
            // Bounds are in pixels scaled by density: at 2.0 this gives left 18, right 36, bottom
            // 24, so an icon 18 px wide and 24 px tall.
            d.setBounds((int) (1 * scale * 9), 0, (int) (2 * scale * 9),
                    (int) (12 * scale));
            viewHolder.actionButton.setCompoundDrawablePadding((int) (5 * metrics.density));
            viewHolder.actionButton.setCompoundDrawables(d, null, null, null);
            viewHolder.actionButton.setText("启动");
            viewHolder.actionButton.setTextColor(Color.parseColor("#3d88d5"));
            viewHolder.layoutDownload.setBackgroundResource(ResourceUtil.getDrawableId(
                    mContext, "ac_pay_bg_download_layout_normal"));
            viewHolder.progressBar.setVisibility(View.GONE);
        } else {
            // The waiting queue is checked only when no download is running, so the two flags are
            // never both true.
            boolean isDownloading = DownloadServiceUtil.isDownloading(key);
            boolean isWaiting = false;
            if (!isDownloading) {
                isWaiting = DownloadServiceUtil.isInWaittingQueue(key);
            }

            if (isDownloading) {
                viewHolder.actionButton.setCompoundDrawablePadding((int) (5 * metrics.density));
                viewHolder.actionButton.setCompoundDrawables(null, null, null,
                        null);
                viewHolder.layoutDownload.setBackgroundResource(ResourceUtil.getDrawableId(
                        mContext, "ac_pay_bg_download_layout"));
                viewHolder.progressBar.setVisibility(View.VISIBLE);
                // If the service has no file for the key, the bar is shown but its progress and
                // the label keep whatever the previous binding left.
                DownloadFile df = DownloadServiceUtil.getDownloadFile(key);
                if (df != null) {
                    viewHolder.progressBar.setProgress(DownloadHelper
                            .getPercent(df));
                    int percent = DownloadHelper.getPercent(df);
                    viewHolder.actionButton.setText(percent + "%");
                }
            } else if (isWaiting) {
                Drawable d = mContext.getResources().getDrawable(
                        ResourceUtil.getDrawableId(getContext(), "ac_icon_pause"));
                d.setBounds((int) (1 * scale * 9), 0, (int) (2 * scale * 9),
                        (int) (12 * scale));
                viewHolder.actionButton.setCompoundDrawablePadding((int) (5 * metrics.density));
                viewHolder.actionButton.setCompoundDrawables(d, null, null,
                        null);
                viewHolder.actionButton.setText("等待");
                viewHolder.actionButton.setTextColor(Color.parseColor("#5a5a5a"));
                viewHolder.layoutDownload.setBackgroundResource(ResourceUtil.getDrawableId(
                        mContext, "ac_pay_bg_download_layout_normal"));
                viewHolder.progressBar.setVisibility(View.GONE);
                // When the file is found, the percentage replaces the waiting label, while the
                // progress bar stays hidden.
                DownloadFile df = DownloadServiceUtil.getDownloadFile(key);
                if (df != null) {
                    viewHolder.progressBar.setProgress(DownloadHelper
                            .getPercent(df));
                    int percent = DownloadHelper.getPercent(df);
                    viewHolder.actionButton.setText(percent + "%");
                }
            } else if (InstallHelper.getInstance().isInstalling(pkgName)) {
                Drawable d = mContext.getResources().getDrawable(
                        ResourceUtil.getDrawableId(getContext(), "ac_icon_install"));
                // At density 2.0 these bounds are 20 to 46 wide and 0 to 30 tall, so the install
                // icon is 26 by 30 px.
                d.setBounds((int) (10 * scale), 0, (int) (23 * scale),
                        (int) (15 * scale));
                viewHolder.actionButton.setCompoundDrawablePadding((int) (5 * metrics.density));
                viewHolder.actionButton.setCompoundDrawables(d, null, null,
                        null);
                viewHolder.actionButton.setText("安装");
                viewHolder.actionButton.setTextColor(Color.parseColor("#4aac1e"));
                viewHolder.layoutDownload.setBackgroundResource(ResourceUtil.getDrawableId(
                        mContext, "ac_pay_bg_download_layout_normal"));
                viewHolder.progressBar.setVisibility(View.GONE);
            } else if (DownloadHelper.isDownloadFinished(key)) {
                Drawable d = mContext.getResources().getDrawable(
                        ResourceUtil.getDrawableId(getContext(), "ac_icon_install"));
                d.setBounds((int) (10 * scale), 0, (int) (23 * scale),
                        (int) (15 * scale));
                viewHolder.actionButton.setCompoundDrawablePadding((int) (5 * metrics.density));
                viewHolder.actionButton.setCompoundDrawables(d, null, null,
                        null);
                viewHolder.actionButton.setText("安装");
                viewHolder.actionButton.setTextColor(Color.parseColor("#4aac1e"));
                viewHolder.layoutDownload.setBackgroundResource(ResourceUtil.getDrawableId(
                        mContext, "ac_pay_bg_download_layout_normal"));
                viewHolder.progressBar.setVisibility(View.GONE);
            } else if (downloadFiles.containsKey(key)) {
                Drawable d = mContext.getResources().getDrawable(
                        ResourceUtil.getDrawableId(getContext(), "ac_icon_continue"));
                d.setBounds((int) (1 * scale * 9), 0, (int) (2 * scale * 9),
                        (int) (12 * scale));
                viewHolder.actionButton.setCompoundDrawablePadding((int) (5 * metrics.density));
                viewHolder.actionButton.setCompoundDrawables(d, null, null,
                        null);
                viewHolder.actionButton.setText("继续");
                viewHolder.actionButton.setTextColor(Color.parseColor("#ffffff"));
                viewHolder.layoutDownload.setBackgroundResource(ResourceUtil.getDrawableId(
                        mContext, "ac_pay_bg_download_layout"));
                long read = downloadFiles.get(key).getHaveRead();
                long total = downloadFiles.get(key).getFileSize();
                // Example: 2500 of 10000 bytes read gives 25.0 and a progress of 25. When read
                // equals total, the bar's visibility is left as the previous binding set it.
                if (read != total) {
                    float percent = ((float) read / (float) total) * 100;
                    viewHolder.progressBar.setProgress((int) percent);
                    viewHolder.progressBar.setVisibility(View.VISIBLE);
                    viewHolder.layoutDownload.setBackgroundResource(ResourceUtil.getDrawableId(
                            mContext, "ac_pay_bg_download_layout"));
                }
            } else {
                Drawable d = mContext.getResources().getDrawable(
                        ResourceUtil.getDrawableId(getContext(), "ac_icon_down"));
                // At density 2.0 the download icon spans 20 to 42 wide and 24 tall.
                d.setBounds((int) (1 * scale * 10), 0, (int) (21 * scale),
                        (int) (12 * scale));
                viewHolder.actionButton.setCompoundDrawablePadding((int) (5 * metrics.density));
                viewHolder.actionButton.setCompoundDrawables(d, null, null,
                        null);
                viewHolder.actionButton.setText("下载");
                viewHolder.actionButton.setTextColor(Color.parseColor("#5a5a5a"));
                viewHolder.layoutDownload.setBackgroundResource(ResourceUtil.getDrawableId(
                        mContext, "ac_pay_bg_download_layout_normal"));
                viewHolder.progressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Empties the list without notifying, so the grid keeps showing old cells until the caller
     * refreshes it.
     */
    public void clearItems() {
        items.clear();
    }

    /**
     * Binds the icon and stores the item's download key as the cell's plain tag.
     */
    private void bindItem(final AppInfo info, final int position,
                          GridViewHolder holder, View view) {
        String urlString = info.getIconUrl();
        // Adding the position makes the key unique per cell: an icon url u at position 3 gives
        // "u-3", so two cells showing the same url get different tags.
        String imageUrlKey = urlString + "-" + position;
        String imagePath = AppCenterManager.getInstance().getImagePath() + DeviceInfo.getFileNameFromUrl(urlString);

        // The tag is set before loadImage so that an asynchronous imageLoaded callback can already
        // find this ImageView.
        holder.logoView.setTag(imageUrlKey);
        final Bitmap icon = imageLoader.loadImage(mContext, imageUrlKey,
                urlString, imagePath, this);
        // A null result means the bitmap is not ready yet; the default icon shows until
        // imageLoaded replaces it.
        if (icon == null) {
            holder.logoView.setImageResource(ResourceUtil.getDrawableId(mContext,
                    "ac_app_icon_default"));
        } else {
            holder.logoView.setImageBitmap(icon);
            fadeIn(holder.logoView);
        }

        final String key = info.getDownloadFileKey();
        view.setTag(key);
    }

    /**
     * 刷新对应位置的控件
     */
    public void refreshItem(final int position) {
        // Positions past the end are ignored. The child is taken by index in parentView, counted
        // from its first visible position. Only the icon and the download key are rebound; name
        // and button state stay as they were. Any exception is printed and swallowed.
        try {
            if (position >= getCount()) {
                return;
            }
            final AppInfo info = getItem(position);
            // Example: position 12 with first visible position 8 gives child index 4. A position
            // off screen yields no child, and the resulting exception is caught below.
            View view = parentView.getChildAt(position - ((AdapterView<?>) parentView).getFirstVisiblePosition());
            GridViewHolder holder = (GridViewHolder) view
                    .getTag(ResourceUtil.getLayoutId(mContext,
                            "ac_item_online_game_gridview"));
            bindItem(info, position, holder, view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
