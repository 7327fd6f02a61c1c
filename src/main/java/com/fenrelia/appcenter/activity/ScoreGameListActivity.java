/*
 * Lists games that earn points, loaded from GameListApi in pages of 20, and shows download
 * progress on their rows. Work passes between two handlers: sendEmptyBackgroundMessage reaches
 * handleBackgroundMessage, which queries the server or the download store, and its result goes
 * through sendUiMessage to handleUiMessage, which updates the views. mPageIndex, isLoading and
 * isAllDataLoadFinish together decide whether scrolling to the bottom asks for another page.
 * refreshPage(GameListResponse) rolls the page index back when a page brings nothing. The receiver
 * and the onProgressChanged and onError callbacks redraw rows and the downloading-count badge
 * through refreshPage().
 */
package com.fenrelia.appcenter.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kugou.download.DownloadFile;
import com.fenrelia.appcenter.adapter.ScoreListAdapter;
import com.fenrelia.appcenter.download.DownloadInfoOperator;
import com.fenrelia.appcenter.common.BaseCommonTitleFragmentActivity;
import com.fenrelia.appcenter.common.AppCenterManager;
import com.fenrelia.appcenter.stats.StatsReporter;
import com.fenrelia.appcenter.entity.AppInfo;
import com.fenrelia.appcenter.download2.DownloadHelper;
import com.fenrelia.appcenter.download2.ResourceUtil;
import com.fenrelia.appcenter.task.network.GameListApi;
import com.fenrelia.appcenter.task.network.GameListApi.GameListResponse;
import com.fenrelia.appcenter.widgets.MagicButton;
import com.fenrelia.appcenter.widgets.TipsLayout;
import com.fenrelia.framework.common.base.BaseBroadcastReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 获取游戏赚取积分列表界面
 */
public class ScoreGameListActivity extends BaseCommonTitleFragmentActivity implements AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener {

    /**
     * MSG 异步获取游戏信息列表
     */
    protected static final int MSG_BACK_LOAD_DATA = 0;

    /**
     * Msg UI启动刷新界面
     */
    private static final int MSG_UI_START_LOADING = 1;

    /**
     * Msg UI加载游戏列表结束
     */
    private static final int MSG_UI_LOAD_DATA_FINISH = 2;

    /**
     * Msg 后台加载全部下载文件
     */
    private static final int MSG_BACK_GET_DOWNLOAD_FILES = 3;

    /**
     * 每页获取的游戏信息列表数量
     */
    protected static final int PAGE_SIZE = 20;

    /**
     * 当前已请求的游戏信息列表页数
     */
    protected int mPageIndex = 0;

    /**
     * 是否正在加载
     */
    private boolean isLoading = false;

    /**
     * 是否已全部数据加载完毕
     */
    private boolean isAllDataLoadFinish = false;

    /**
     * 获取游戏信息列表界面view, 用于绘制列表
     */
    private ListView mAppList;

    /**
     * 游戏信息列表Adapter
     */
    private ScoreListAdapter mAppAdapter;

    /**
     * 列表底部加载更多视图（数据全部加载完毕后移除）
     */
    private View footerView;

    /**
     * 游戏列表提示View
     */
    private TipsLayout tipLayout;

    /**
     * 注册的广播接受者（获取游戏应用下载过程状态反馈）
     */
    private AppStateReceiver mReceiver;

    /**
     * 缓存全部下载文件（以key索引）
     */
    private HashMap<String, DownloadFile> downloadFileMap = new HashMap<String, DownloadFile>();

    /**
     * 缓存获取的游戏信息列表数据
     * <p>当前使用（多页数据缓存方式)
     */
    private ArrayList<AppInfo> datas = new ArrayList<AppInfo>();

    /**
     * 下载按钮 提示文本框
     * <p>（列表当前下载应用数量）
     */
    private TextView downloadText;

    /**
     * 注意文本框
     */
    private TextView noteText;

    /**
     * 游戏列表（footer) 加载文本框
     */
    private TextView loadingText;

    /**
     * 当前选中的Item位置
     * <p>!! 初始化为 不合法下标
     */
    private int currentPosition = -1;

    /**
     * 标题栏布局
     */
    private RelativeLayout commonTitleLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 加载 对应布局
        int layoutId = ResourceUtil.getLayoutId(this,
                "ac_score_list_activity");
        // Setup runs only when the layout resource resolves. With id 0 the activity has no
        // content, and mReceiver and mAppAdapter stay null, which onDestroy checks for.
        if (layoutId != 0) {
            setContentView(layoutId);
            setupViews();
            initReceiver();
            // The query for known download files is queued ahead of the first page request, and
            // both go through the same background handler.
            sendEmptyBackgroundMessage(MSG_BACK_GET_DOWNLOAD_FILES);
            sendEmptyBackgroundMessage(MSG_BACK_LOAD_DATA);
            // Reads the current downloading count straight away. Later refreshPage() calls keep it
            // up to date.
            updateDownloadNumText();
            // 上报本次打开
            int gameId = AppCenterManager.getGameId();
            // The game id is sent as its decimal string.
            StatsReporter.sendIntegralQuery(this, gameId + "");
        }
    }

    /**
     * 设置视图
     */
    private void setupViews() {
        // 设置应用中心统一头文本
        setCommonTitle("玩游戏赚豪礼");
        // 获取标题栏布局
        commonTitleLayout = (RelativeLayout) findViewById(ResourceUtil
                .getId(this, "ac_common_title_bar_layout"));
        // 设置额外 头页界面
        final View view = LayoutInflater.from(this).inflate(
                ResourceUtil.getLayoutId(this,
                        "ac_score_list_help_layout"), null);
        // 下载管理按钮
        Button downloadBtn = (Button) view.findViewById(ResourceUtil.getId(
                this, "ac_message_btn"));
        downloadBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 打开下载管理界面
                Intent intent = new Intent(ScoreGameListActivity.this, ScoreGameManageActivity.class);
                startActivity(intent);
            }
        });
        // 下载数量文本
        downloadText = (TextView) view.findViewById(ResourceUtil
                .getId(this, "ac_message_red_point"));
        // 游戏任务帮助按钮
        Button helpBtn = (Button) view.findViewById(ResourceUtil.getId(this, "ac_img_score_help"));
        helpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳转到游戏任务细则界面
                Intent intent = new Intent(ScoreGameListActivity.this, ScoreTaskNoticeActivity.class);
                startActivity(intent);
            }
        });

        // 将按钮添加到标题文本右侧
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The inflated view holding the download-manager and help buttons is pinned to the right
        // edge of the title bar layout.
        commonTitleLayout.addView(view, params);

        // 游戏列表
        mAppList = (ListView) findViewById(ResourceUtil.getId(this,
                "ac_app_list"));
        // 设置 列表监听来加载更多
        mAppList.setOnScrollListener(this);
        mAppList.setOnItemClickListener(this);
        // The header takes list position 0, so onItemClick ignores position 0 and every game row's
        // position is one higher than its index among the loaded apps.
        mAppList.addHeaderView(getHeadView()); // 顶部 说明头

        // The footer is added before setAdapter. refreshPage(GameListResponse) removes it once a
        // short page marks the end of the data.
        mAppList.addFooterView(getFooterView());

        // 游戏appAdapter创建 并导入数据
        mAppAdapter = new ScoreListAdapter(this, datas);
        mAppList.setAdapter(mAppAdapter);
        // 列表提示框
        tipLayout = (TipsLayout) findViewById(ResourceUtil.getId(this,
                "ac_tips_layout"));
        tipLayout
                .setOnRefreshButtonClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Used to retry after a failed or empty first page. refreshPage has rolled
                        // mPageIndex back to 0 by then, so this request asks for page 1 again.
                        sendEmptyBackgroundMessage(MSG_BACK_LOAD_DATA);
                    }
                });
    }

    /**
     * 初始化广播接受者
     */
    private void initReceiver() {
        // 注册接受者 - 用于监听下载应用状态
        mReceiver = new AppStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fenrelia.appcenter.action.app_install");
        filter.addAction("com.fenrelia.appcenter.action.app_remove");
        filter.addAction("com.fenrelia.appcenter.action.download_state_changed");
        filter.addAction("com.fenrelia.appcenter.action.install_state_changed");
        filter.addAction("com.fenrelia.appcenter.action.action_delete_downloadfile");
        // Unregistered in onDestroy. Every one of these actions leads to refreshPage() in
        // AppStateReceiver, except that the state-changed action does so only for state 5.
        registerReceiver(mReceiver, filter);
    }

    @Override
    public void handleBackgroundMessage(Message msg) {
        // backMsg is always sent at the end. For MSG_BACK_GET_DOWNLOAD_FILES its what stays 0,
        // which matches no case in handleUiMessage and so changes nothing.
        Message backMsg = new Message();
        switch (msg.what) {
            case MSG_BACK_LOAD_DATA: // 异步加载数据更新列表
                // UI发送启动更新界面
                sendEmptyUiMessage(MSG_UI_START_LOADING);
                // 从服务器开始获取游戏应用信息列表
                GameListApi task = new GameListApi();
                // Pages are 1-based and map to an inclusive item range: page 1 asks for items 1 to
                // 20, and page 3 asks for items 41 to 60.
                int page = getNextPageIndex();
                GameListResponse gameListResponse = task.requestGameList(
                        (page - 1) * PAGE_SIZE + 1,
                        page * PAGE_SIZE);
                // 发送UI线程刷新UI
                backMsg.what = MSG_UI_LOAD_DATA_FINISH;
                // A null response is passed on unchanged, and refreshPage treats it as a network
                // failure.
                backMsg.obj = gameListResponse;
                break;
            case MSG_BACK_GET_DOWNLOAD_FILES: // 获取全部下载文件
                getDownloadFiles();
                break;
            default:
                break;
        }
        sendUiMessage(backMsg);
    }

    @Override
    public void handleUiMessage(Message msg) {
        if (isFinishing()) {
            return;
        }
        switch (msg.what) {
            case MSG_UI_START_LOADING:
                isLoading = true;
                // Only the first page hides the list behind the full-screen tip. Later pages show
                // the loading text in the footer instead.
                if (mPageIndex == 1) {
                    // 显示加载提示
                    tipLayout.show(1);
                    mAppList.setVisibility(View.GONE);
                } else {
                    // 底部显示 加载提示更多
                    showFooterView();
                }
                break;
            case MSG_UI_LOAD_DATA_FINISH:
                isLoading = false;
                GameListResponse response = (GameListResponse) msg.obj;
                refreshPage(response);
                break;
            default:
                break;
        }
    }

    /**
     * 显示 界面无数据提示view
     */
    private void showEmptyView() {
        // Reached only when the first page comes back empty. The list is hidden and the tip layout
        // shows the inflated empty view.
        mAppList.setVisibility(View.GONE);
        View view = LayoutInflater.from(this).inflate(
                ResourceUtil.getLayoutId(this,
                        "ac_layout_empty_view"), null);
        tipLayout.setCustomView(view);
        tipLayout.show(3);
    }

    /**
     * 底部显示加载更多
     */
    private void showFooterView() {
        // footerView is never set back to null after removal, so this only toggles the loading
        // text's visibility.
        if (footerView != null) {
            if (loadingText == null) {
                loadingText = (TextView) footerView.findViewById(ResourceUtil.getId(this, "ac_list_footer_loading_text"));
            }
            loadingText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 获取列表底部视图 （游戏列表滑动加载更多）
     *
     * @return 指定列表底部布局
     */
    private View getFooterView() {
        // Inflated once and cached, so removeFooterView in refreshPage gets the same instance that
        // addFooterView received.
        if (footerView != null) {
            return footerView;
        }
        footerView = LayoutInflater.from(this).inflate(
                ResourceUtil.getLayoutId(this,
                        "ac_list_footer_view"), null);
        loadingText = (TextView) footerView.findViewById(ResourceUtil.getId(
                this, "ac_list_footer_loading_text"));
        return footerView;
    }

    /**
     * 获取列表顶部头视图
     *
     * @return 指定列表顶部布局
     */
    private View getHeadView() {
        // Returns null while finishing, and noteText then stays unset.
        if (isFinishing()) {
            return null;
        }
        // 获取列表父视图
        View view = LayoutInflater.from(this).inflate(ResourceUtil.getLayoutId(this, "ac_list_header_view"), null);
        // 注意文本框
        noteText = (TextView) view.findViewById(ResourceUtil.getId(this, "ac_list_header_note_text"));
        return view;
    }

    /**
     * 获取下一页所需页码
     *
     * @return 下一页 所需页码
     */
    protected int getNextPageIndex() {
        // Pre-increment: the first call moves mPageIndex from 0 to 1 and returns 1. refreshPage
        // undoes the step when a page fails or comes back empty.
        return ++mPageIndex;
    }

    /**
     * 更新下载提示文本（正在下载应用数量）
     */
    public void updateDownloadNumText() {
        int classId = 1;
        List<DownloadFile> downloadingFiles = DownloadInfoOperator.getInstance()
                .getDownloadingFiles(classId);
        // A null list leaves the badge as it was. An empty list hides the badge, and 3 downloading
        // files show the text 3.
        if (downloadingFiles != null) {
            int num = downloadingFiles.size();
            if (num > 0) {
                downloadText.setVisibility(View.VISIBLE);
                downloadText.setText(num + "");
            } else {
                downloadText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the header view added in setupViews.
        if (position == 0) {
            return;
        }
        // 再次点击同一Item时收起，否则展开该Item
        if (currentPosition == position) {
            mAppAdapter.setExpandedPosition(-1);
            currentPosition = -1;
        } else {
            mAppAdapter.setExpandedPosition(position);
            currentPosition = position;
        }
        mAppAdapter.notifyDataSetChanged();
    }

    /**
     * 刷新当前列表文件
     *
     * @param response 刷新列表新的数据源
     */
    private void refreshPage(GameListResponse response) {
        // Outcomes: a good response with apps appends them. A good response with no apps, an error
        // response, or null each step mPageIndex back, so the next request repeats the same page;
        // once the index is back at 0, the first page is treated as empty or failed.
        if (response != null) {
            if (response.isOk()) {
                if (!TextUtils.isEmpty(response.getHint())) {
                    noteText.setVisibility(View.VISIBLE);
                    noteText.setText(response.getHint());
                } else {
                    noteText.setVisibility(View.GONE);
                }
                ArrayList<AppInfo> data = response.getApps();
                int total = data.size();
                if (total > 0) {
                    tipLayout.hide();
                    mAppList.setVisibility(View.VISIBLE);
                    mAppAdapter.addData(data);
                    mAppAdapter.notifyDataSetChanged();
                } else {
                    if (mPageIndex > 0) {
                        mPageIndex--;
                    }
                    // Example: an empty first page takes mPageIndex from 1 to 0 and shows the
                    // empty view. An empty page 3 takes it from 3 to 2 and leaves the list as it
                    // is.
                    if (mPageIndex == 0) {
                        showEmptyView();
                    }
                }
                // 加载全部数据完成,移除footer view
                if (total < PAGE_SIZE) {
                    isAllDataLoadFinish = true;
                    // The footer count check keeps the footer from being removed a second time.
                    if (mAppList.getFooterViewsCount() > 0) {
                        mAppList.removeFooterView(getFooterView());
                    }
                }
            } else { // 请求数据失败
                // A failed request leaves isAllDataLoadFinish false, so scrolling to the bottom
                // again retries the same page.
                if (mPageIndex > 0) {
                    mPageIndex--;
                }
                if (mPageIndex == 0) {
                    tipLayout.show(2);
                }
            }
        } else {
            if (mPageIndex > 0) {
                mPageIndex--;
            }
            if (mPageIndex == 0) {
                tipLayout.show(2);
            }
            // The toast appears only when no response came back at all.
            showToast("请检查您的网络连接");
        }
    }

    /**
     * 加载全部下载文件记录
     */
    private void getDownloadFiles() {
        // Runs from handleBackgroundMessage, which queries; the map is cleared and refilled on the
        // UI thread, where the adapter and onProgressChanged use it, rather than replaced, so the
        // adapter keeps holding the same instance. A later duplicate key overwrites an earlier one.
        final List<DownloadFile> downloadFiles = DownloadInfoOperator.getInstance().query(
                null, null, null);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                downloadFileMap.clear();
                if (downloadFiles != null && downloadFiles.size() > 0) {
                    for (DownloadFile file : downloadFiles) {
                        downloadFileMap.put(file.getKey(), file);
                    }
                }
                mAppAdapter.setDownloadFiles(downloadFileMap);
            }
        });
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 判断滚动停止后最后可见的条目是否为最后一条,若是则要加载更多内容
        if ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
                && view.getLastVisiblePosition() >= view.getCount() - 1 && !isLoading && !isAllDataLoadFinish) {
            sendEmptyBackgroundMessage(MSG_BACK_LOAD_DATA);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
    }

    @Override
    protected void onProgressChanged(DownloadFile file, int what) {
        // For what values other than 1 and 2, the on-screen row tagged with the file key gets its
        // bar and percent text updated. Values 1 and 2 only redraw the list and the badge.
        if (what != 1 && what != 2) {
            String key = file.getKey();
            View v = mAppList.findViewWithTag(key);
            if (v != null && !isFinishing()) {
                ProgressBar pb = (ProgressBar) v.findViewById(ResourceUtil.getId(this, "ac_app_bar"));
                MagicButton btn = (MagicButton) v.findViewById(ResourceUtil.getId(this, "ac_app_btn"));
                pb.setVisibility(View.VISIBLE);
                btn.setBackgroundColor(Color.TRANSPARENT);
                int percent = DownloadHelper.getPercent(file);
                // The same percent drives both the button text and the bar, so 37 shows 37% on a
                // bar at 37.
                btn.setText(percent + "%");
                pb.setProgress(percent);
                // On what 4 the file is stored in downloadFileMap, and on what 5 it is removed;
                // each change is followed by refreshPage(). These map changes happen only while
                // the row is on screen and the activity is not finishing.
                if (what == 4 || what == 5) {
                    refreshPage();
                }
                if (what == 4) {
                    downloadFileMap.put(file.getKey(), file);
                    refreshPage();
                } else if (what == 5) {
                    downloadFileMap.remove(file.getKey());
                    refreshPage();
                }
            }
        } else {
            refreshPage();
        }
    }

    @Override
    protected void onError(DownloadFile file, int errorType) {
        // Every error, whatever its errorType, only redraws the list and the badge.
        refreshPage();
    }

    /**
     * 刷新界面列表
     */
    private void refreshPage() {
        // Unlike refreshPage(GameListResponse), this fetches no game data. It only recounts
        // downloading files for the badge and asks the adapter to redraw its rows.
        updateDownloadNumText();
        if (mAppAdapter != null) {
            mAppAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver and the adapter exist only when the layout loaded in onCreate. The null
        // checks skip both when it did not.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        if (mAppAdapter != null) {
            mAppAdapter.clearImageCache();
        }
    }


    /**
     * 自定义广播接受者
     *
     * 主要目的：获取游戏应用下载过程状态反馈
     */
    class AppStateReceiver extends BaseBroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
            String action = intent.getAction();
            // For a deleted file, its key is removed from the map returned by getDownloadFileMap()
            // before the list is redrawn.
            if ("com.fenrelia.appcenter.action.action_delete_downloadfile".equals(action)) {
                String downloadfileKey = intent
                        .getStringExtra("downloadfile_key");
                if (null != mAppAdapter) {
                    mAppAdapter.getDownloadFileMap().remove(downloadfileKey);
                }
                refreshPage();
            } else if ("com.fenrelia.appcenter.action.app_install"
                    .equals(action)) {
                // 应用已安装
                refreshPage();
            } else if ("com.fenrelia.appcenter.action.app_remove"
                    .equals(action)) {
                // 应用已卸载
                refreshPage();
            } else if ("com.fenrelia.appcenter.action.download_state_changed"
                    .equals(action)) {
                // A missing state extra reads as 0. Only state 5 triggers a redraw.
                int state = intent.getIntExtra("state", 0);
                if (state == 5) {
                    // 刷新页面
                    refreshPage();
                }
            } else if ("com.fenrelia.appcenter.action.install_state_changed"
                    .equals(action)) {
                refreshPage();
            }
        }
    }
}
