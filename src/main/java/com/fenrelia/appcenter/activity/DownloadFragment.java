/*
 * Download-manager tab showing an expandable list with two groups, files still downloading and
 * games the user has played, each row offering delete, share and detail actions through a menu.
 * Loading runs through two message handlers: a load method posts a background message,
 * handleBackgroundMessage fetches the list and posts it in a UI message, and handleUiMessage
 * copies it into mChildData and refreshes the adapter. A receiver registered in setupViews reloads
 * the downloading group on download-state and delete broadcasts and only redraws on the others.
 * Progress and error callbacks from the base class patch the row tagged with the file's key.
 */
package com.fenrelia.appcenter.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.kugou.download.DownloadFile;
import com.fenrelia.appcenter.adapter.DownloadExpandableAdapter;
import com.fenrelia.appcenter.common.AppCenterManager;
import com.fenrelia.appcenter.download.DownloadInfoOperator;
import com.fenrelia.appcenter.download2.DeviceInfo;
import com.fenrelia.appcenter.download2.DownloadHelper;
import com.fenrelia.appcenter.download2.ResourceUtil;
import com.fenrelia.appcenter.entity.AppInfo;
import com.fenrelia.appcenter.request.MyGameApi;
import com.fenrelia.appcenter.widgets.PinnedHeaderExpandableListView;
import com.fenrelia.appcenter.widgets.TipsLayout;
import com.fenrelia.framework.common.base.BaseBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

public class DownloadFragment extends AbsDownloadFragment {
	
	public static DownloadFragment newInstance() {
		return new DownloadFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(ResourceUtil.getLayoutId(getActivity(), 
									"ac_fragment_appmanager_download"), 
								container, false);
	}

	@SuppressLint("HandlerLeak")
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    
		// Views and the adapter must exist before the loads, since handleUiMessage uses mListView,
		// mTipsLayout and mExpandAdapter.
		setupViews();
		loadDownloadingData();
		loadMyGameData();
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// mReceiver is the receiver registered by the latest setupViews call.
		getActivity().unregisterReceiver(mReceiver);
	}
	
	private PinnedHeaderExpandableListView mListView;
	private TipsLayout mTipsLayout;
	private DownloadExpandableAdapter mExpandAdapter;
	/**
	 * mGroupData holds the group titles; mChildData holds one child list per group, filled by
	 * handleUiMessage.
	 */
	private List<Object> mGroupData = new ArrayList<Object>();
	private List<List<Object>> mChildData = new ArrayList<List<Object>>();
	/**
	 * The order fixes the group positions: downloading is 0 and played games is 1, matching
	 * expandGroups.
	 */
	private final String[] mGroupTitles = {"下载中", "我玩过的游戏"};
	
    private void setupViews() {
    	mListView = (PinnedHeaderExpandableListView)
    			getView().findViewById(ResourceUtil.getId(getActivity(), "download_expand_list"));
		mListView.setOnExpandableGroupClickListener(
				mOnGroupClickListener);
		mListView.setOnChildClickListener(
				mOnChildClickListener);
		
		mListView.setSelector(ResourceUtil.getDrawableId(getActivity(), "ac_transparent"));
		
		mTipsLayout = (TipsLayout) getView().findViewById(
									ResourceUtil.getId(getActivity(), "tips_layout"));
		
		// Clearing first keeps the titles from doubling when setupViews runs again.
		mGroupData.clear();
		for (String groupTitle : mGroupTitles) {
			mGroupData.add(groupTitle);
		}
		mExpandAdapter = new DownloadExpandableAdapter(
										getActivity(), mListView, mGroupData, mChildData);
		mExpandAdapter.setDeleteListener(mOnDeleteListener);
		mExpandAdapter.setShareListener(mOnShareListener);
		mExpandAdapter.setSeeInfoListener(mOnSeeInfoListener);
		mListView.setAdapter(mExpandAdapter);
		
		// A view made again registers anew, so the receiver of the last one is dropped first.
		if (mReceiver != null) {
			getActivity().unregisterReceiver(mReceiver);
		}
		mReceiver = new DownloadBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.fenrelia.appcenter.action.app_install");
		filter.addAction("com.fenrelia.appcenter.action.app_remove");
		filter.addAction("com.fenrelia.appcenter.action.download_state_changed");
		filter.addAction("com.fenrelia.appcenter.action.install_state_changed");
		filter.addAction("com.fenrelia.appcenter.action.action_delete_downloadfile");
		getActivity().registerReceiver(mReceiver, filter);

		// The list is shown and the tips hidden at once, before any data arrives.
		mListView.setVisibility(View.VISIBLE);
		mTipsLayout.hide();
	}
    
	private PinnedHeaderExpandableListView.OnExpandableGroupClickListener mOnGroupClickListener =
			new PinnedHeaderExpandableListView.OnExpandableGroupClickListener() {
		@Override
		public void onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
			// 该组子节点为空时
			boolean isGroupEmpty = !mExpandAdapter.isGroupHasChilds(groupPosition);
			// An empty group only gets a toast; the adapter is refreshed either way.
			if (isGroupEmpty) {
				showToast("暂无数据");
			}
			mExpandAdapter.notifyDataSetChanged();
		}
	};
	
	private ExpandableListView.OnChildClickListener mOnChildClickListener =
			new ExpandableListView.OnChildClickListener() {
		
		@Override
		public boolean onChildClick(
				ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			// A child tap opens or closes that row's menu, and returning true consumes the click.
			mExpandAdapter.toggleMenu(groupPosition, childPosition);
			return true;
		}
	};
	
	private View.OnClickListener mOnDeleteListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The delete button carries its DownloadFile as tag; after deletion the downloading
			// group is reloaded from the operator.
			if (v.getTag() != null && v.getTag() instanceof DownloadFile) {
				DownloadFile file = (DownloadFile) v.getTag();
				DeviceInfo.deleteDownloadFile(file, true);
				loadDownloadingData();
			}
		}
	};
	
	private View.OnClickListener mOnShareListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The share text wraps the app name in a fixed message; the menu is hidden even when
			// the tag is not an AppInfo.
			if (v.getTag() != null && v.getTag() instanceof AppInfo) {
				AppInfo appInfo = (AppInfo) v.getTag();
				String text = new StringBuilder("我正在玩星河游戏《")
						.append(appInfo.getAppName())
						.append("》，现在已经天下无敌，有胆就到games.example下载和我pk吧，哈哈~")
						.toString();
				DeviceInfo.shareText(getActivity(), "分享给朋友", text);
			}
			mExpandAdapter.hideMenu();
		}
	};
	
	private View.OnClickListener mOnSeeInfoListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens the detail screen for the tagged app, then closes the menu in every case.
			if (v.getTag() != null && v.getTag() instanceof AppInfo) {
				AppInfo appInfo = (AppInfo) v.getTag();
				startActivity(
						GameDetailActivity.createIntent(getActivity(), appInfo));
			}
			mExpandAdapter.hideMenu();
		}
	};
	
    /*
     * ===============================================================================
     * ---------------------------------  加载下载数据 -----------------------------------
     * ===============================================================================
     */
	private final int MSG_UI_LOAD_DOWNLOADING_DATA_FINISH = 0x10;
	/**
	 * Background codes (0x20, 0x21) and UI codes (0x10, 0x11) differ, pairing each load request
	 * with its finish message.
	 */
	private final int MSG_BACK_LOAD_DOWNLOADING_DATA = 0x20;
	private final int MSG_UI_LOAD_MY_GAME_DATA_FINISH = 0x11;
	private final int MSG_BACK_LOAD_MY_GAME_DATA = 0x21;
	
	private DownloadBroadcastReceiver mReceiver;
	
	private void loadDownloadingData(){
		// The fetch itself happens in handleBackgroundMessage.
		sendEmptyBackgroundMessage(MSG_BACK_LOAD_DOWNLOADING_DATA);
	}
	
	private void loadMyGameData(){
		sendEmptyBackgroundMessage(MSG_BACK_LOAD_MY_GAME_DATA);
	}
	
	private void expandGroups() {
		// Groups 0 and 1 are expanded only when they have children; empty groups are left as they
		// are.
		if(mExpandAdapter.getChildrenCount(0) >0){
			mListView.expandGroup(0);
		}
		if(mExpandAdapter.getChildrenCount(1) >0){
			mListView.expandGroup(1);
		}
	}
	
	/**
	 * 加载下载数据
	 */
	private List<Object> getDownloadingFiles(){
		// The operator's list is copied into a List<Object> so it fits the adapter's untyped child
		// lists.
		int classId = 1;
		List<DownloadFile> files = DownloadInfoOperator.
				getInstance().getDownloadingFiles(classId);
		List<Object> downfiles = new ArrayList<Object>(files.size());
		downfiles.addAll(files);
		return downfiles;
	}
	
	/**
	 * 加载我玩过的游戏数据
	 */
	private List<Object> getMyGamesRecord(){
		// Returns null with no user name or when the response is missing or not ok, and the UI
		// handler then leaves the played-games data unchanged.
		String userName = AppCenterManager.getInstance().getUserName();
		if(TextUtils.isEmpty(userName)){
			return null;
		}
		MyGameApi myGameHttpTask = new MyGameApi();
		MyGameApi.MyGameResponse myGameResponse = 
				myGameHttpTask.requestMyGames(userName, Integer.MAX_VALUE);

		if(myGameResponse != null && myGameResponse.isOk()){
			List<AppInfo> games = myGameResponse.getMyGames();
			List<Object> data = new ArrayList<Object>();
			data.addAll(games);
			return data;
		}else{
			return null;
		}
	}

	@Override
	protected void onProgressChanged(DownloadFile file, int state) {
		//根据key更新UI
		String key = file.getKey();
		// Rows are found by a view tag equal to the file key; with no matching view the update is
		// skipped.
		View view = mListView.findViewWithTag(key);
		if(view != null){
			ProgressBar progressBar = (ProgressBar)
					view.findViewById(ResourceUtil.getId(getActivity(), "downloading_progressbar"));
			TextView tvIntro = (TextView)
					view.findViewById(ResourceUtil.getId(getActivity(), "downloading_intro"));
			progressBar.setProgress(DownloadHelper.getPercent(file));
			progressBar.setVisibility(View.VISIBLE);
			progressBar.invalidate();
			tvIntro.setText(DownloadHelper.getSpeedText(file));

			Object obj = view.getTag(
					ResourceUtil.getId(getActivity(), "ac_tag_downloadfile"));
			if(obj != null && obj instanceof DownloadFile){
				DownloadFile targetFile = (DownloadFile)obj;
				// Copying the read amount into the DownloadFile kept under the row's
				// ac_tag_downloadfile tag keeps that object current without a full redraw.
				targetFile.setHaveRead(file.getHaveRead());
			}
			// Only states 4 and 5 rebind the whole list; other states just patch the progress bar
			// and speed text.
			if(state == 4 || state == 5){
				mExpandAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onError(DownloadFile file, int errorType) {
		//根据key更新UI
		String key = file.getKey();
		// Errors redraw the list only when the failing file's row is currently found.
		View view = mListView.findViewWithTag(key);
		if(view != null){
			mExpandAdapter.notifyDataSetChanged();
		}
	}
	
	final class DownloadBroadcastReceiver extends BaseBroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			super.onReceive(context, intent);
			String action = intent.getAction();
			// The outer test repeats the filter's five actions, so any other action is ignored.
			if("com.fenrelia.appcenter.action.app_install".equals(action)
					|| "com.fenrelia.appcenter.action.app_remove".equals(action)
					|| "com.fenrelia.appcenter.action.download_state_changed".equals(action)
					|| "com.fenrelia.appcenter.action.install_state_changed".equals(action)
					|| "com.fenrelia.appcenter.action.action_delete_downloadfile".equals(action)){
				// Download-state and delete broadcasts change the downloading list, so it is
				// reloaded; install, remove and install-state only trigger a redraw of the current
				// data.
				if("com.fenrelia.appcenter.action.download_state_changed".equals(action)
						|| "com.fenrelia.appcenter.action.action_delete_downloadfile".equals(action)){
					loadDownloadingData();
				}else{
					mExpandAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected void handleUiMessage(Message msg) {
		super.handleUiMessage(msg);
		switch (msg.what) {
		case MSG_UI_LOAD_DOWNLOADING_DATA_FINISH://下载数据加载完毕
			// A null result skips the update, but the list is still shown and the tips hidden.
			if(msg.obj != null && msg.obj instanceof List<?>){
				List<Object> downloadingFiles = (List<Object>) msg.obj;
				// An existing slot is cleared and refilled in place so the list object already in
				// mChildData is kept; otherwise the new list is appended.
				if(mChildData.size() > 0){
					List<Object> oldData = mChildData.get(0);
					oldData.clear();
					oldData.addAll(downloadingFiles);
				}else{
					mChildData.add(downloadingFiles);
				}
				expandGroups();
				mExpandAdapter.notifyDataSetChanged();
			}
			mListView.setVisibility(View.VISIBLE);
			mTipsLayout.hide();
			break;
		case MSG_UI_LOAD_MY_GAME_DATA_FINISH://我的游戏数据加载完毕
			if(msg.obj != null && msg.obj instanceof List<?>){
				List<Object> myGames = (List<Object>) msg.obj;
				if(mChildData.size() > 1){
					List<Object> oldData = mChildData.get(1);
					oldData.clear();
					oldData.addAll(myGames);
				}else{
					mChildData.add(myGames);
				}
				expandGroups();
				mExpandAdapter.notifyDataSetChanged();
			}
			mListView.setVisibility(View.VISIBLE);
			mTipsLayout.hide();
			break;
		default:
			break;
		}
	}

	@Override
	protected void handleBackgroundMessage(Message msg) {
		super.handleBackgroundMessage(msg);
		List<Object> data;
		// A fresh Message carries the result, which may be null, back to handleUiMessage.
		Message message = new Message();
		switch (msg.what) {
		case MSG_BACK_LOAD_DOWNLOADING_DATA://加载下载数据
			data = getDownloadingFiles();
			message.what = MSG_UI_LOAD_DOWNLOADING_DATA_FINISH;
			message.obj = data;
			sendUiMessage(message);
			break;
		case MSG_BACK_LOAD_MY_GAME_DATA://加载我的游戏数据
			data = getMyGamesRecord();
			message.what = MSG_UI_LOAD_MY_GAME_DATA_FINISH;
			message.obj = data;
			sendUiMessage(message);
			break;
		default:
			break;
		}
	}
    /*
     * ===============================================================================
     * --------------------------------- 加载下载数据 END -----------------------------------
     * ===============================================================================
     */
}
