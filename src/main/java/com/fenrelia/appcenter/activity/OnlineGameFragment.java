/*
 * Fetches the online game list one page at a time, shows it in a pull-to-refresh grid and keeps
 * each row's download button in step with download progress. onActivityCreated finds the views,
 * attaches an empty adapter and queues MSG_BACK_LOAD_DATA. handleBackgroundMessage then fetches a
 * page through loadApps, and backLoadDataOver turns the result into UI messages. handleUiMessage
 * uses those messages to fill the adapter, attach or remove the footer and show tips or toasts.
 * mPageIndex, mAllDataLoaded, mIsLoadingData and mTotalNum are shared by both handlers and by the
 * scroll and footer listeners, while download callbacks and onReceive update the adapter's
 * download-file map and redraw the grid.
 */
package com.fenrelia.appcenter.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.kugou.download.DownloadFile;
import com.fenrelia.appcenter.adapter.OnlineGameGridAdapter;
import com.fenrelia.appcenter.download.DownloadInfoOperator;
import com.fenrelia.appcenter.download2.DownloadHelper;
import com.fenrelia.appcenter.download2.ResourceUtil;
import com.fenrelia.appcenter.request.GameListApi;
import com.fenrelia.appcenter.stats.StatsReporter;
import com.fenrelia.appcenter.entity.AppInfo;
import com.fenrelia.appcenter.widgets.MagicButton;
import com.fenrelia.appcenter.widgets.ScrollListenerView;
import com.fenrelia.appcenter.widgets.TipsLayout;

import java.util.ArrayList;
import java.util.List;

public class OnlineGameFragment extends AbsDownloadFragment implements
        AdapterView.OnItemClickListener {

    /**
     * Ids dispatched by the switch in handleUiMessage, together with MSG_UI_REFRESH and
     * MSG_UI_ALL_DATA_HAVE_LOADED, so their values must stay distinct.
     */
    protected final int MSG_UI_START_LOADING = 1;
    protected final int MSG_UI_LOAD_SUCCESS = 2;
    protected final int MSG_UI_LOAD_FAILED = 3;
    protected final int MSG_UI_NO_DATA = 4;

    private static final int MSG_BACK_REFRESH = 7;
    protected static final int MSG_UI_REFRESH = 8;

    /**
     * MSG_BACK_LOAD_DATA fetches the next page in handleBackgroundMessage;
     * MSG_UI_ALL_DATA_HAVE_LOADED removes the footer and stops scroll-triggered page loads.
     */
    protected final int MSG_BACK_LOAD_DATA = 5;
    protected final int MSG_UI_ALL_DATA_HAVE_LOADED = 21;

    /**
     * 底部加载更多View
     */
    protected View footerView;

    protected OnlineGameGridAdapter mGridViewAdapter;
    protected GridView mGridView;

    /**
     * View ids of the footer's progress bar and label, resolved by name in setupView; the code
     * treats 0 as not found and skips the work that needs them.
     */
    private int mBarId;
    protected int mLoadingTipsId;

    /**
     * Set by loadApps for the length of a request and by the scroll listener after it starts one;
     * it blocks further scroll-triggered loads, and only loadApps clears it.
     */
    protected boolean mIsLoadingData = false;

    /**
     * Bound to the main looper so adapter changes made during background message handling run on
     * the thread that draws the grid.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());

    protected TipsLayout mTipsLayout;

    private LinearLayout mLinearLayout;

    private ScrollListenerView mScrollView;
    /**
     * Total item count the server reported with the latest page; the load-success case compares it
     * with the adapter's item count.
     */
    private int mTotalNum;


    public static Fragment newInstance() {
        return new OnlineGameFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is looked up by name, then inflated without a parent, so the fragment manager
        // attaches the returned view itself.
        int layoutId = ResourceUtil.getLayoutId(
                getActivity(), "ac_fragment_online_game");
        return inflater.inflate(layoutId, null);
    }

    @Override
    @SuppressLint("HandlerLeak")
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // setupView must run first, because the adapter is attached only if setupView found the
        // grid view.
        setupView();
        if(mGridView != null){
            mGridViewAdapter = new OnlineGameGridAdapter(getActivity(),
                    new ArrayList<AppInfo>());
            mGridView.setAdapter(mGridViewAdapter);
        }

        // The first page is requested after a 200 ms delay rather than at once.
        if(isLoadDataOnCreate()){
            loadDelayData(true);
        }

        StatsReporter.sendStatsCmd4(getActivity());
    }

    protected void setupView() {
        View rootView = getView();
        mBarId = ResourceUtil.getId(getActivity(), "loading_progress_bar");
        mLoadingTipsId = ResourceUtil.getId(getActivity(), "loading_tips");

        int scrollViewId = ResourceUtil.getId(getActivity(), "scrollview");
        mScrollView = (ScrollListenerView) rootView.findViewById(scrollViewId);
        mScrollView.setIScrollListener(new ScrollListenerView.IScrollListener() {
            @Override
            public void scrollToBottom() {
                // Each check returns without loading: a request already flagged, a loading layout
                // id that resolves to no view, or a visible footer progress bar, which
                // showFootProgressBar sets while a page is loading.
                if(mIsLoadingData){
                    return;
                }

                int loadingLayoutId = ResourceUtil.getId(getActivity(), "loading_layout");
                if (loadingLayoutId != 0) {
                    View layoutLoading = getView().findViewById(loadingLayoutId);
                    if (layoutLoading == null) {
                        return;
                    }
                }

                if (getView().findViewById(mBarId) != null && getView().findViewById(mBarId).getVisibility() == View.VISIBLE) {
                    return;
                }

                // After the last page no request is made, yet the flag below is still set, so
                // scroll-to-bottom stays idle until loadApps runs again.
                if (!mAllDataLoaded)
                {//数据已全部加载，不再加载
                    loadData();
                }

                mIsLoadingData = true;
            }

            @Override
            public void scrollToTopRefresh() {
                // Refresh goes through the UI handler first so the footer is attached before the
                // background reload starts.
                sendEmptyUiMessage(MSG_UI_REFRESH);
            }
        });
        int linearLayoutId = ResourceUtil.getId(getActivity(), "linearlayout");
        if(linearLayoutId != 0)
            mLinearLayout = (LinearLayout) rootView.findViewById(linearLayoutId);
        // The linear layout must be a direct child of a ScrollListenerView, which is initialised
        // here.
        ScrollListenerView view = (ScrollListenerView)mLinearLayout.getParent();
        view.init();
        // 网络错误页面
        int tipId = ResourceUtil.getId(getActivity(), "tips_layout");
        mTipsLayout = (TipsLayout) rootView.findViewById(tipId);
        // The retry button loads the next page; after a failed first page the counter is back at
        // 0, so it asks for page 1 again.
        mTipsLayout.setOnRefreshButtonClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadData();
            }
        });

        int gridViewId = ResourceUtil.getId(getActivity(), "gridview");
        mGridView = (GridView) rootView.findViewById(gridViewId);
        mGridView.setOnItemClickListener(this);
    }


    /*
    * 控制页面加载后是否需要加载数据
    */
    protected boolean isLoadDataOnCreate() {
        return true;
    }

    protected void loadData() {
        loadDelayData(false);
    }


    /**
     * true delays MSG_BACK_LOAD_DATA by 200 ms, false sends it at once; either way the fetch runs
     * in handleBackgroundMessage.
     */
    protected void loadDelayData(boolean isDelayed) {
        if(isDelayed){
            sendEmptyBackgroundMessageDelayed(MSG_BACK_LOAD_DATA, 200);
        }else{
            sendEmptyBackgroundMessage(MSG_BACK_LOAD_DATA);
        }

    }

    /**
     * 首页需要显示应用分类
     */
    protected boolean isShowAppClass() {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Inflates the footer once and caches it, so the same view is added to and removed from
     * mLinearLayout; it starts idle, with the label text set and the progress bar hidden.
     */
    public View getFooterView() {
        if (footerView != null) {
            return footerView;
        }
        int footerViewId = ResourceUtil.getLayoutId(
                getActivity(), "ac_layout_footer_loading");
        if (footerViewId != 0) {
            footerView = ((LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(footerViewId,
                    null);
        }

        if (mLoadingTipsId != 0) {
            TextView info = (TextView) footerView
                    .findViewById(mLoadingTipsId);
            info.setText("加载更多");
            if (mBarId != 0) {
                footerView.findViewById(mBarId).setVisibility(View.GONE);
            }
            // Tapping the label loads the next page unless the bar is visible, which means a page
            // is already loading.
            info.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mBarId != 0 && getView().findViewById(mBarId).getVisibility() == View.VISIBLE) {
                        return;
                    }

                    loadData();
                }
            });
        }

        return footerView;
    }

    /**
     * Switches the footer to its loading state; hideFootProgressBar restores the idle label and
     * hides the bar, and both leave the footer visible.
     */
    private void showFootProgressBar() {
        TextView info = (TextView) getFooterView().findViewById(mLoadingTipsId);
        info.setText("正在加载，请稍候");

        getFooterView().setVisibility(View.VISIBLE);
        getFooterView().findViewById(mBarId).setVisibility(View.VISIBLE);
    }

    protected void hideFootProgressBar() {
        TextView info = (TextView) getFooterView().findViewById(mLoadingTipsId);
        info.setText("加载更多");

        getFooterView().setVisibility(View.VISIBLE);
        getFooterView().findViewById(mBarId).setVisibility(View.GONE);
    }

    @Override
    protected void handleUiMessage(Message msg) {
        switch (msg.what) {
            case MSG_UI_START_LOADING:
                // The tag records whether the footer is already in mLinearLayout, since adding a
                // view that already has a parent throws; the all-loaded case removes it and
                // changes the tag.
                if (mLinearLayout.getTag() == null || !mLinearLayout.getTag().equals("has footer")) {
                    mLinearLayout.addView(getFooterView(), ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    mLinearLayout.setTag("has footer");
                }
                showFootProgressBar();
                // The tips layout is shown with mode 1 only while the page counter reads 1.
                if (mPageIndex == 1) {
                    mTipsLayout.show(1);
                }
                break;
            case MSG_UI_LOAD_SUCCESS:
                mGridView.setVisibility(View.VISIBLE);

                hideFootProgressBar();
                // childRefreshData is a hook, empty here, that runs when the first page arrives.
                if(mPageIndex == 1){
                    childRefreshData();
                }
                mTipsLayout.hide();

                // With 85 items on the server, pages of 40, 40 and 5 bring the adapter to 40, 80
                // and 85; the third page marks all data loaded here, and backLoadDataOver already
                // did so because 5 is below PAGE_SIZE.
                if(msg.obj instanceof ArrayList){
                    ArrayList<AppInfo> apps = (ArrayList<AppInfo>)msg.obj;
                    mGridViewAdapter.addAll(apps);
                    if(mGridViewAdapter.getCount() >= mTotalNum )
                        sendEmptyUiMessage(MSG_UI_ALL_DATA_HAVE_LOADED);
                    mGridViewAdapter.notifyDataSetChanged();
                }
                break;

            case MSG_UI_LOAD_FAILED:
                // Undoes the increment from getNextPageIndex so the next request retries the same
                // page: a failed page 2 leaves the counter at 1, and the retry asks for items 41
                // to 80. A failed first page drops the counter to 0 and shows tips mode 2 with its
                // retry button; a failed later page only shows a toast.
                if (mPageIndex > 0) {
                    --mPageIndex;
                }
                hideFootProgressBar();
                if (mPageIndex == 0) {
                    mTipsLayout.show(2);
                } else {
                    showToast("数据加载失败");
                }
                break;
            case MSG_UI_NO_DATA:
                // Rolls the counter back as on failure; an empty first page shows a toast and
                // hides the tips, and adjustUiOnNoData, empty here, runs in every case.
                if (mPageIndex > 0) {
                    --mPageIndex;
                }
                if (mPageIndex == 0) {
                    showToast("暂无数据");
                    mTipsLayout.hide();
                }
                adjustUiOnNoData();
                break;
            case MSG_UI_REFRESH:
                if (mLinearLayout.getTag() == null || !mLinearLayout.getTag().equals("has footer")) {
                    mLinearLayout.addView(getFooterView(), ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    mLinearLayout.setTag("has footer");
                }
                // The footer is attached before the reload so that an all-loaded message from the
                // reload can find and remove it.
                sendEmptyBackgroundMessage(MSG_BACK_REFRESH);
                break;
            case MSG_UI_ALL_DATA_HAVE_LOADED:
                if (mLinearLayout.getTag() != null && mLinearLayout.getTag().equals("has footer")) {
                    mLinearLayout.removeView(getFooterView());
                    mLinearLayout.setTag("has no footer");
                }
                // Blocks scroll-to-bottom loads until a refresh resets this flag.
                mAllDataLoaded = true;
                break;
            default:
                break;
        }
    }

    protected void adjustUiOnNoData() {
    }

    @Override
    protected void handleBackgroundMessage(Message msg) {
        switch (msg.what) {
            case MSG_BACK_LOAD_DATA:
                // The loading message is queued before the request, so the footer shows its
                // loading state while loadApps waits for the server.
                sendEmptyUiMessage(MSG_UI_START_LOADING);

                backLoadDataOver(msg, loadApps());
                break;
            case MSG_BACK_REFRESH:
                // Resetting the counter first makes loadApps request page 1, and clearing the flag
                // lets paging start again.
                mPageIndex = 0;
                mAllDataLoaded = false;
                ArrayList<AppInfo> apps = loadApps();

                if(mGridViewAdapter != null){
                    // On the UI thread, which draws the rows, before the results below.
                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mGridViewAdapter.clearItems();
                        }
                    });
                }
                backLoadDataOver(msg, apps);
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // finishRefreshing is called from this handler after a 300 ms pause, once the
                // results have been queued.
                mScrollView.finishRefreshing();
                break;
            default:
                break;
        }
    }


    /**
     * Turns one page result into UI messages: null sends only MSG_UI_LOAD_FAILED and leaves
     * mAllDataLoaded alone. A list shorter than PAGE_SIZE first marks all data loaded; after that
     * an empty list sends MSG_UI_NO_DATA and a non-empty one sends MSG_UI_LOAD_SUCCESS carrying
     * the list. For example, 12 items send all-loaded then success, and 0 items send all-loaded
     * then no-data.
     */
    private void backLoadDataOver(Message msg, ArrayList<AppInfo> apps){
        if(apps != null){
            if(apps.size() < PAGE_SIZE) {
                sendEmptyUiMessage(MSG_UI_ALL_DATA_HAVE_LOADED);
            }

            if(apps.size() > 0){

                getDownloadFiles();

                Message message = new Message();
                message.what = MSG_UI_LOAD_SUCCESS;
                message.obj = apps;
                // The incoming message's extras are carried over to the success message.
                if(msg.getData() != null){
                    message.setData(msg.getData());
                }
                sendUiMessage(message);
            }else{
                sendEmptyUiMessage(MSG_UI_NO_DATA);
            }
        }else{
            sendEmptyUiMessage(MSG_UI_LOAD_FAILED);
        }
    }



    /**
     * Size of each requested range; a page that comes back shorter than this is taken as the last
     * one.
     */
    protected final int PAGE_SIZE = 40;

    /**
     * 页码
     */
    protected int mPageIndex = 0;

    /**
     * 是否已加载全部数据
     */
    protected boolean mAllDataLoaded = false;

    /**
     * Pre-increments, so the counter holds the page being requested; the failure and no-data cases
     * step it back.
     */
    protected int getNextPageIndex() {
        return ++mPageIndex;
    }

    /**
     * Resets paging so the next loadData starts again at page 1, and empties the adapter.
     */
    public void clearDatas() {
        mPageIndex = 0;
        mAllDataLoaded = false;

        if (mGridViewAdapter != null) {
            mGridViewAdapter.clearItems();
        }
    }

    /*
     * 加载数据
     */
    protected ArrayList<AppInfo> loadApps() {
        // The flag stays true for the whole request and is cleared just before the list is
        // returned.
        mIsLoadingData = true;
        GameListApi task = new GameListApi();
        int page = getNextPageIndex();
        // Page numbers are 1-based and map to an inclusive item range of 40 per page, e.g. page 1
        // asks for items 1 to 40 and page 2 for items 41 to 80. mTotalNum keeps the total the
        // server reports, which the success handler compares with the adapter count.
        GameListApi.GameListResponse response = task.requestGameList(1L, 1L, (page - 1) * PAGE_SIZE + 1, page * PAGE_SIZE);
        mTotalNum = response.getNum();
        mIsLoadingData = false;
        return response.getApps();
    }

    /**
     * 显示简介
     */
    protected boolean isShowDescription() {
        return true;
    }

    protected boolean isShowShadowBorder() {
        return false;
    }

    protected boolean isShowBorder() {
        return true;
    }

    protected void childRefreshData() {
    }

    protected boolean canLoadMore() {
        return true;
    }


    @Override
    protected void onProgressChanged(DownloadFile downloadFile, int what) {
        //下载进度发生变化按情况更新Button状态
        if(what != 1 && what != 2){
            String key = downloadFile.getKey();
            // Rows are found by the download key set as their view tag; rows not currently on
            // screen are skipped.
            View view = mGridView.findViewWithTag(key);
            if(view != null){
                View layoutDownload = view.findViewById(ResourceUtil.getId(getActivity(), "pay_layout_download"));
                ProgressBar downloadingProgressBar = (ProgressBar) view.findViewById(ResourceUtil.getId(getActivity(), "app_bar"));
                MagicButton button = (MagicButton) view.findViewById(ResourceUtil.getId(getActivity(), "app_btn"));

                // For any state other than 1 and 2, the row switches to its progress look: new
                // background, visible bar, and the button's drawables removed with white percent
                // text.
                layoutDownload.setBackgroundResource(ResourceUtil.getDrawableId(getActivity(), "ac_pay_bg_download_layout"));
                downloadingProgressBar.setVisibility(View.VISIBLE);
                downloadingProgressBar.setProgress(DownloadHelper.getPercent(downloadFile));

                button.setCompoundDrawables(null, null, null, null);
                button.setTextColor(Color.parseColor("#ffffff"));
                button.setText(DownloadHelper.getPercent(downloadFile) + "%");

                // State 4 records the file in the adapter's map and state 5 drops it, so
                // rebinding keeps the row's state in step.
                if(what == 4){
                    mGridViewAdapter.getDownloadFileMap().put(downloadFile.getKey(), downloadFile);
                    mGridViewAdapter.notifyDataSetChanged();
                }else if(what == 5){
                    mGridViewAdapter.getDownloadFileMap().remove(downloadFile.getKey());
                    mGridViewAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onError(DownloadFile downloadFile, int errorCode) {
        // Redraws every row so each rebinds from the adapter's current download state.
        mGridViewAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Opens the detail screen for the game at the clicked position.
        startActivity(GameDetailActivity.createIntent(
                getActivity(),
                mGridViewAdapter.getItem(position)));
    }

    private void getDownloadFiles(){
        // Queried here, and filled on the UI thread, where the grid and onProgressChanged use the
        // map, before the rows that follow. Cleared first, so entries no longer returned by the
        // query do not linger in the map.
        final List<DownloadFile> list = DownloadInfoOperator.getInstance().query(null, null, null);
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                mGridViewAdapter.getDownloadFileMap().clear();
                if (list != null && list.size() > 0) {
                    for (DownloadFile o : list) {
                        mGridViewAdapter.getDownloadFileMap().put(o.getKey(), o);
                    }
                }
            }
        });
    }

    public void onReceive(Context context, Intent intent){
        String action = intent.getAction();
        // A delete intent drops that key from the download map; every intent then redraws the grid
        // so the rows rebind from the map.
        if ("com.fenrelia.appcenter.action.action_delete_downloadfile".equals(action)) {
            String downloadKey = intent.getStringExtra("downloadfile_key");
            if (mGridViewAdapter != null) {
                mGridViewAdapter.getDownloadFileMap().remove(downloadKey);
            }
        }

        if(mGridViewAdapter != null){
            mGridViewAdapter.notifyDataSetChanged();
        }
    }
}
