/*
 * Shows the class-1 game downloads as two expandable groups, downloading and downloaded, with
 * delete and share buttons on their rows. setupViews builds the group titles and the two child
 * lists once: mChildData slot 0 holds downloading files and slot 1 holds finished ones. The
 * background handler queries DownloadInfoOperator and passes fresh lists to handleUiMessage, which
 * copies them into those same slots. Download-state and delete broadcasts and the delete dialog
 * reload the groups through this message path, while the per-download callbacks update progress
 * views in place.
 */
package com.fenrelia.appcenter.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.kugou.download.DownloadFile;
import com.fenrelia.appcenter.adapter.DownloadListAdapter;
import com.fenrelia.appcenter.common.BaseCommonTitleFragmentActivity;
import com.fenrelia.appcenter.common.AppCenterManager;
import com.fenrelia.appcenter.download2.DeviceInfo;
import com.fenrelia.appcenter.download2.DownloadHelper;
import com.fenrelia.appcenter.download2.ResourceUtil;
import com.fenrelia.appcenter.download.DownloadInfoOperator;
import com.fenrelia.appcenter.widgets.AbsDialog;
import com.fenrelia.appcenter.widgets.DownloadDeleteDialog;
import com.fenrelia.appcenter.widgets.PinnedHeaderExpandableListView;
import com.fenrelia.framework.common.base.BaseBroadcastReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ScoreGameManageActivity extends
        BaseCommonTitleFragmentActivity {

    /**
     * Handler msg - 异步加载下载中应用列表
     */
    private static final int MSG_BACK_LOAD_DOWNLOADING_DATA = 1;

    /**
     * Handler msg - 异步加载已下载应用列表
     */
    private static final int MSG_BACK_LOAD_DOWNLOADED_DATA = 2;

    /**
     * Handler msg - UI加载下载中列表完毕 通知更新UI
     */
    private static final int MSG_UI_LOAD_DOWNLOADING_DATA_FINISH = 3;

    /**
     * Handler msg - UI加载已下载游戏列表完毕 通知更新UI
     */
    private static final int MSG_UI_LOAD_DOWNLOADED_DATA_FINISH = 4;

    /**
     * 获取全部下载文件
     */
    private static final int MSG_BACK_GET_DOWNLOAD_FILES = 5;

    /**
     * 分级展开列表view
     */
    private PinnedHeaderExpandableListView mListView;

    /**
     * 下载列表 扩展适配器
     * <p>游戏appAdapter
     */
    private DownloadListAdapter mExpandAdapter;

    /**
     * 游戏管理（分组 列表显示
     */
    private List<Object> mGroupData = new ArrayList<Object>();

    /**
     * 游戏管理（子条目 列表显示
     */
    private List<List<Object>> mChildData = new ArrayList<List<Object>>();

    /**
     * 缓存全部下载文件（以key索引）
     */
    private HashMap<String, DownloadFile> downloadFileMap = new HashMap<String, DownloadFile>();

    /**
     * 下载分组标题列表，一级目录层次
     */
    private final String[] mGroupTitles = new String[]{"下载中", "已下载"};

    /**
     * 下载广播更新接受者 - 管理后台游戏下载操作管理
     */
    private DownloadBroadcastReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layoutId = ResourceUtil.getLayoutId(this,
                "ac_score_app_download_manager_layout");
        // Without the layout resource none of the setup runs, and mReceiver stays null, which
        // onDestroy checks.
        if (layoutId != 0) {
            setContentView(layoutId);
            // setupViews must run first. It creates the two child lists that handleUiMessage
            // clears and refills, and the adapter that receives downloadFileMap.
            setupViews();
            sendEmptyBackgroundMessage(MSG_BACK_GET_DOWNLOAD_FILES);
            loadDownloadingData();
            loadDownloadedData();
            // Registered after the first loads are queued. Broadcast-driven reloads reuse the same
            // background messages.
            initReceiver();
        }
    }

    private void setupViews() {
        setCommonTitle("游戏管理");
        mListView = (PinnedHeaderExpandableListView) findViewById(ResourceUtil
                .getId(this, "download_expand_list"));
        mListView.setOnExpandableGroupClickListener(mOnGroupClickListener);
        mListView.setOnChildClickListener(mOnChildClickListener);
        // The transparent selector stops rows from showing a pressed highlight of their own.
        mListView.setSelector(ResourceUtil.getDrawableId(this, "ac_transparent"));

        // 创建分组项列表数据
        for (String groupTitle : mGroupTitles) {
            mGroupData.add(groupTitle);
        }
        List<Object> downloadingFiles = new ArrayList<Object>();
        List<Object> downloadedFiles = new ArrayList<Object>();
        mChildData.add(downloadingFiles); // 第一个组的数据
        mChildData.add(downloadedFiles); // 第二个组的数据

        // The adapter is given these list objects, and later loads refill them in place rather
        // than replacing them.
        mExpandAdapter = new DownloadListAdapter(this, mListView, mGroupData, mChildData);
        mExpandAdapter.setDeleteClickListener(mOnDeleteListener);
        mExpandAdapter.setShareClickListener(mOnShareListener);
        mListView.setAdapter(mExpandAdapter);
    }

    /**
     * 初始化 下载广播更新接受者
     * <p>管理后台游戏下载操作管理
     */
    private void initReceiver() {
        mReceiver = new DownloadBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fenrelia.appcenter.action.app_install");
        filter.addAction("com.fenrelia.appcenter.action.app_remove");
        filter.addAction("com.fenrelia.appcenter.action.download_state_changed");
        filter.addAction("com.fenrelia.appcenter.action.install_state_changed");
        filter.addAction("com.fenrelia.appcenter.action.action_delete_downloadfile");
        registerReceiver(mReceiver, filter);
    }

    /**
     * 一级列表点击事件监听器
     * @see PinnedHeaderExpandableListView.OnExpandableGroupClickListener
     */
    private PinnedHeaderExpandableListView.OnExpandableGroupClickListener mOnGroupClickListener = new PinnedHeaderExpandableListView.OnExpandableGroupClickListener() {

        /**
         * 一级点击事件
         * <p>若该分组中无子项目，显示"暂无数据"提示
         */
        @Override
        public void onGroupClick(ExpandableListView parent, View v,
                                 int groupPosition, long id) {
            // An empty group only adds a toast. The adapter is redrawn on every group click.
            boolean isGroupEmpty = !mExpandAdapter.isGroupHasChilds(groupPosition);
            if (isGroupEmpty) {
                showToast("暂无数据");
            }
            mExpandAdapter.notifyDataSetChanged();
        }
    };

    /**
     * 子列表点击事件监听器
     */
    private ExpandableListView.OnChildClickListener mOnChildClickListener = new ExpandableListView.OnChildClickListener() {
        /**
         * 子类-点击无响应
         */
        @Override
        public boolean onChildClick(ExpandableListView parent, View v,
                int groupPosition, int childPosition, long id) {
            // Returning true marks the click as handled, so a tap on a child row does nothing
            // here.
            return true;
        }
    };

    /**
     * 下载列表 删除按钮监听器
     */
    private View.OnClickListener mOnDeleteListener = new View.OnClickListener() {
        /**
         * 删除指定下载项(根据是否进行文件删除）
         * @param v 用于获取和下载项绑定对象
         * @see DownloadDeleteDialog
         */
        public void onClick(final View v) {
            // The delete button carries its DownloadFile as the view tag. A missing or different
            // tag does nothing.
            if (v.getTag() != null && v.getTag() instanceof DownloadFile) {
                final DownloadDeleteDialog dialog = new DownloadDeleteDialog(ScoreGameManageActivity.this, true);
                // In landscape the dialog is sized to 0.8 by 0.8.
                if (AppCenterManager.getActivityOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                    dialog.setWindowSize(0.8, 0.8);
                }
                dialog.setOnDialogButtonClickListener(new AbsDialog.OnDialogButtonClickListener() {

                    @Override
                    public void onOkBtnClick() {
                        DownloadFile downloadFile = (DownloadFile) v.getTag();
                        // dialog.isChecked() is passed as the second argument to
                        // deleteDownloadFile. After the delete only the downloading group is
                        // reloaded here.
                        DeviceInfo.deleteDownloadFile(downloadFile,
                                dialog.isChecked());
                        loadDownloadingData();
                    }

                    @Override
                    public void onCancelBtnClick() {

                    }
                });
                dialog.show();
            }
        }
    };

    /**
     * 已下载列表 分享按钮监听器
     */
    private View.OnClickListener mOnShareListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null && v.getTag() instanceof DownloadFile) {
                DownloadFile file = (DownloadFile) v.getTag();
                // The shared text places the file's display name between fixed phrases.
                String text = new StringBuilder("我正在玩星河游戏《")
                        .append(file.getDisplayName())
                        .append("》，现在已经天下无敌，有胆就到games.example下载和我pk吧，哈哈~")
                        .toString();
                // The first argument to shareText is the chooser title shown to the user.
                DeviceInfo.shareText(ScoreGameManageActivity.this, "分享给朋友", text);
            }
        }
    };

    /**
     * 更新下载中列表数据
     */
    private void loadDownloadingData() {
        sendEmptyBackgroundMessage(MSG_BACK_LOAD_DOWNLOADING_DATA);
    }

    /**
     * 更新已下载列表数据
     */
    private void loadDownloadedData() {
        sendEmptyBackgroundMessage(MSG_BACK_LOAD_DOWNLOADED_DATA);
    }

    @Override
    protected void handleBackgroundMessage(Message msg) {
        // backMsg is always sent. For MSG_BACK_GET_DOWNLOAD_FILES its what stays 0, which matches
        // no case in handleUiMessage.
        Message backMsg = new Message();
        switch (msg.what) {
            // 加载下载中列表数据
            case MSG_BACK_LOAD_DOWNLOADING_DATA:
                List<Object> downfiles = getDownloadingFiles();
                backMsg.what = MSG_UI_LOAD_DOWNLOADING_DATA_FINISH;
                backMsg.obj = downfiles;
                break;
            // 加载已下载列表数据
            case MSG_BACK_LOAD_DOWNLOADED_DATA:
                List<Object> downloadedGames = getDownloadedFiles();
                backMsg.what = MSG_UI_LOAD_DOWNLOADED_DATA_FINISH;
                backMsg.obj = downloadedGames;
                break;
            case MSG_BACK_GET_DOWNLOAD_FILES:
                // The map is cleared and refilled in place on the UI thread, where the adapter and
                // onProgressChanged use it, so the adapter keeps the same instance. A later
                // duplicate key overwrites an earlier one.
                final List<DownloadFile> downloadFiles = DownloadInfoOperator.getInstance()
                        .query(null, null, null);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        downloadFileMap.clear();
                        if (downloadFiles != null && downloadFiles.size() > 0) {
                            for (DownloadFile file : downloadFiles) {
                                downloadFileMap.put(file.getKey(), file);
                            }
                        }
                        mExpandAdapter.setDownloadFiles(downloadFileMap);
                    }
                });
                break;
            default:
                break;
        }
        sendUiMessage(backMsg);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void handleUiMessage(Message msg) {
        switch (msg.what) {
            // 更新 正在下载数据列表
            case MSG_UI_LOAD_DOWNLOADING_DATA_FINISH:
                if (msg.obj != null && msg.obj instanceof List) {
                    // The existing list object's contents are replaced instead of swapping in the
                    // new list, so mChildData and the adapter keep seeing the same list.
                    List<Object> downloadingFiles = (List<Object>) msg.obj;
                    List<Object> oldData = mChildData.get(0);
                    oldData.clear();
                    oldData.addAll(downloadingFiles);
                    // Expanding after the refill opens a group that has just gained rows.
                    expandGroups();
                    mExpandAdapter.notifyDataSetChanged();
                }
                break;
            // 更新 已经下载数据列表
            case MSG_UI_LOAD_DOWNLOADED_DATA_FINISH:
                if (msg.obj != null && msg.obj instanceof List) {
                    List<Object> downloadedGames = (List<Object>) msg.obj;
                    List<Object> oldData = mChildData.get(1);
                    oldData.clear();
                    oldData.addAll(downloadedGames);
                    expandGroups();
                    mExpandAdapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 设置列表分组以目录方式展示
     */
    private void expandGroups() {
        // Groups are only expanded here and never collapsed, so a group that becomes empty stays
        // open.
        if (mExpandAdapter.getChildrenCount(0) > 0) {
            mListView.expandGroup(0);
        }
        if (mExpandAdapter.getChildrenCount(1) > 0) {
            mListView.expandGroup(1);
        }
    }

    /**
     * 获取下载中游戏列表
     *
     * @return 列表数据
     */
    private List<Object> getDownloadingFiles() {
        // Class id 1 selects the same downloads that ScoreGameListActivity counts for its badge.
        // The DownloadFile list is copied into a List<Object> to match the child data type.
        int classId = 1;
        List<DownloadFile> list = DownloadInfoOperator.getInstance()
                .getDownloadingFiles(classId);
        List<Object> downfiles = new ArrayList<Object>(list.size());
        downfiles.addAll(list);
        return downfiles;
    }

    /**
     * 获取已下载游戏列表
     *
     * @return 列表数据
     */
    private List<Object> getDownloadedFiles() {
        int classId = 1;
        List<DownloadFile> list = DownloadInfoOperator
                .getInstance().getDownloadedFiles(classId);
        // Same copy into a List<Object> as getDownloadingFiles, but for finished downloads of
        // class 1.
        List<Object> downfiles = new ArrayList<Object>(list.size());
        downfiles.addAll(list);
        return downfiles;
    }

    @Override
    protected void onProgressChanged(DownloadFile file, int what) {
        // Null files and callbacks that arrive while finishing are ignored.
        if (file == null || isFinishing()) {
            return;
        }
        String key = file.getKey();
        // Only a row currently on screen whose tag equals the file key is updated.
        View v = mListView.findViewWithTag(key);
        if (v != null) {
            ProgressBar pb = (ProgressBar) v
                    .findViewById(ResourceUtil.getId(
                            this, "downloading_progressbar"));
            TextView tvIntro = (TextView) v.findViewById(ResourceUtil
                    .getId(this, "downloading_intro"));

            int percent = DownloadHelper.getPercent(file);
            pb.setProgress(percent);
            pb.setVisibility(View.VISIBLE);
            tvIntro.setText(DownloadHelper.getSpeedText(file));
            // 修正 集合对应界面的文件对象，准确标记游戏应用的文件下载状态
            Object obj = v.getTag(ResourceUtil.getId(this,
                    "ac_tag_downloadfile"));
            if (obj != null && obj instanceof DownloadFile) {
                DownloadFile targetFile = (DownloadFile) obj;
                // Copying getHaveRead onto the row's own tagged DownloadFile keeps the list data
                // in step with this callback, so a redraw shows the same progress.
                targetFile.setHaveRead(file.getHaveRead());
            }
            // On what 4 and 5 the list is also redrawn, and downloadFileMap changes: 4 stores the
            // file under its key, 5 removes it, and each change is followed by another redraw.
            if (what == 4 || what == 5) {
                mExpandAdapter.notifyDataSetChanged();
            }
            if (what == 4) {
                downloadFileMap.put(file.getKey(), file);
                mExpandAdapter.notifyDataSetChanged();
            } else if (what == 5) {
                downloadFileMap.remove(file.getKey());
                mExpandAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onError(DownloadFile file, int errorType) {
        // Redraws only when the failed file's row is on screen. errorType is not used.
        String key = file.getKey();
        View v = mListView.findViewWithTag(key);
        if (v != null) {
            mExpandAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when onCreate skipped setup because the layout was missing.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
    }

    /**
     * 下载广播更新接受者
     * <p>管理后台游戏下载操作管理
     */
    final class DownloadBroadcastReceiver extends BaseBroadcastReceiver {
        /**
         * 根据用户后台操作，对游戏内容进行监听更新
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
            String action = intent.getAction();
            // The install, remove and install-state actions only redraw existing rows.
            // Download-state changes and deletions reload both groups from the download store.
            if ("com.fenrelia.appcenter.action.app_install".equals(
                    action) || "com.fenrelia.appcenter.action.app_remove".equals(action)
                    || "com.fenrelia.appcenter.action.download_state_changed".equals(action)
                    || "com.fenrelia.appcenter.action.install_state_changed".equals(action)
                    || "com.fenrelia.appcenter.action.action_delete_downloadfile".equals(action)) {
                // 监听状态改变
                if (!"com.fenrelia.appcenter.action.download_state_changed".equals(action)
                        && !"com.fenrelia.appcenter.action.action_delete_downloadfile".equals(action)) {
                    mExpandAdapter.notifyDataSetChanged();
                } else {
                    loadDownloadingData();
                    loadDownloadedData();
                }
            }
        }
    }
}
