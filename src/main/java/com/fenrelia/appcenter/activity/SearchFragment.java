/*
 * Search-result screen built on OnlineGameFragment's paged grid: onSearch clears the list, stamps
 * the request with a tag, and schedules a delayed background load that ends in loadApps. Each
 * search gets a fresh tag in mTag, and both handlers compare incoming tags with it so that results
 * of an older search are dropped. The UI handler switches between the result grid and a no-result
 * panel depending on whether the load succeeded and which page failed.
 */
package com.fenrelia.appcenter.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrelia.appcenter.download2.ResourceUtil;
import com.fenrelia.appcenter.entity.AppInfo;
import com.fenrelia.appcenter.request.SearchApi;

import java.util.ArrayList;

/**
 * 搜索结果显示界面
 */
public class SearchFragment extends OnlineGameFragment {
	
    public static Fragment newInstance() {
		return new SearchFragment();
    }

    /**
     * Counter appended to every search tag so repeated searches for the same keyword still get
     * distinct tags.
     */
    protected int mClickCount = 0;
    private String mKeyword;
    private String mTag;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		int layoutId = ResourceUtil.getLayoutId(getActivity(), "ac_fragment_search");
		return inflater.inflate(layoutId, null);
	}

	private ViewGroup mSearchNoResultView;
	private ViewGroup mSearchWelcome;
	
	@Override
    @SuppressLint("HandlerLeak")
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
        mSearchNoResultView = (ViewGroup)getView().findViewById(ResourceUtil.getId(getActivity(), "ll_search_no_result"));
        mSearchWelcome = (ViewGroup)getView().findViewById(ResourceUtil.getId(getActivity(), "ll_search_welcome"));
	}
    
	/**
	 * 执行搜索
	 * @param keyword
	 */
	public void onSearch(String keyword) {
		mKeyword = keyword;
		clearDatas();
		// Example: searching "chess" twice gives tags "chess-0" then "chess-1", and only the
		// latest is kept in mTag; the tag is set even when the keyword is empty.
		String tag = keyword + "-" + mClickCount;
		mClickCount++;
		Log.d("keyword tag", "set tag:" + tag);
        mTag = tag; 
        if (keyword == null || keyword.equals("")) {
        	showToast("请输入搜索关键字");
        } else {
			// 加加载效果。
    		Message msg = new Message();
    		msg.what = MSG_BACK_LOAD_DATA;
    		Bundle data = new Bundle();
    		data.putString("tag", tag);
    		msg.setData(data);
    		// The 200 ms delay lets a quickly following search replace mTag before this message is
    		// handled, so the older request is skipped in handleBackgroundMessage.
    		sendBackgroundMessageDelayed(msg, 200);
    		showSearchResultView();
        }
	}

	private void showSearchResultView() {
		mTipsLayout.setVisibility(View.VISIBLE);
		getFooterView().setVisibility(View.VISIBLE);
		mGridView.setVisibility(View.VISIBLE);
		mSearchNoResultView.setVisibility(View.GONE);
		mSearchWelcome.setVisibility(View.GONE);
	}

	@Override
	public View getFooterView() {
		View view = super.getFooterView();
		TextView info = (TextView)footerView.findViewById(mLoadingTipsId);
		info.setText("");
		return view;
	}
	
	@Override
	protected void hideFootProgressBar() {
		super.hideFootProgressBar();
		TextView info = (TextView)footerView.findViewById(mLoadingTipsId);
		info.setText("");
	}

	@Override
	protected void handleUiMessage(Message msg) {
		if (msg.what == MSG_UI_LOAD_FAILED) {
			// 错误处理
			if (mPageIndex > 0) {
				mPageIndex--;
			}
			hideFootProgressBar();
			// 过滤页面错误显示
			if (mPageIndex != 0) {
				showToast("数据加载失败");
			} else {
				hideSearchResultView();
			}
		} else {
			showSearchResultView();
			if (msg.what == MSG_UI_LOAD_SUCCESS) {
				hideFootProgressBar();
				mTipsLayout.hide();
				if (msg.obj instanceof ArrayList<?>) {
					@SuppressWarnings("unchecked")
					ArrayList<AppInfo> apps = (ArrayList<AppInfo>)msg.obj;
					if (msg.getData() != null) {
						Bundle b = msg.getData();
						if (b != null) {
							String tagGetData = b.getString("tag");
							Log.d("keyword tag", "getTag" + tagGetData);
							// Apps are added when the message carries no tag, when its tag matches
							// the current search, or when mPageIndex is above 1; any other message
							// belongs to a superseded search and is discarded.
							if(tagGetData == null || ((tagGetData != null) && (tagGetData.equals(mTag))) || mPageIndex > 1) {
								mGridViewAdapter.addAll(apps);
								mGridViewAdapter.notifyDataSetChanged();
							}
						}
					}
				}
			} else {
				super.handleUiMessage(msg);
			}
		}
	}

	private void hideSearchResultView() {
		mTipsLayout.setVisibility(View.GONE);
		getFooterView().setVisibility(View.GONE);
		mSearchNoResultView.setVisibility(View.VISIBLE);
		mSearchWelcome.setVisibility(View.GONE);
	}

	@Override
	protected void handleBackgroundMessage(Message msg) {
		if (msg.what == MSG_BACK_LOAD_DATA && msg.getData() != null) {
			Bundle b = msg.getData();
			if (b != null) {
				if (b.containsKey("tag")) {
					String tag = b.getString("tag");
					// 只处理最近一次搜索的请求
					if (tag != null && tag.equals(mTag)) {
						super.handleBackgroundMessage(msg);
					}
				} else {
					super.handleBackgroundMessage(msg);
				}
			} else {
				super.handleBackgroundMessage(msg);
			}
		} else {
			super.handleBackgroundMessage(msg);
		}
	}

	@Override
	protected boolean isLoadDataOnCreate() {
		// Nothing loads until onSearch supplies a keyword.
		return false;
	}
	
	@Override
	protected ArrayList<AppInfo> loadApps() {
		// mIsLoadingData stays true for the duration of the blocking search call.
		mIsLoadingData = true;
    	SearchApi task = new SearchApi();
    	int page = getNextPageIndex();
    	SearchApi.SearchResponse response = task.searchGames(mKeyword, page);
		mIsLoadingData = false;
    	return response.getApps();
	}
}
