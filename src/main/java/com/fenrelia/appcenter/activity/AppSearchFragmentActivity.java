/*
 * Search screen that sets its layout by resource name, puts an edit field and a clear icon in the
 * title bar, and hands the typed text to an embedded SearchFragment. The hand-off happens when the
 * keyboard's search action or the inherited search-button hook fires. A receiver registered in
 * onCreate and unregistered in onDestroy passes five app-center broadcasts (install, remove,
 * download state, install state, file deletion) straight to the same fragment. setupViews looks up
 * the fragment that both paths depend on.
 */
package com.fenrelia.appcenter.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrelia.appcenter.common.BaseCommonTitleFragmentActivity;
import com.fenrelia.appcenter.download2.ResourceUtil;
import com.fenrelia.framework.common.base.BaseBroadcastReceiver;

public class AppSearchFragmentActivity extends BaseCommonTitleFragmentActivity
		implements View.OnClickListener {

	private EditText mInputEt;
	private ImageView mCleanInputImg;
	private SearchFragment mSearchFragment;
	
	private AppStateReceiver mReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int resId = ResourceUtil.getLayoutId(this, "ac_activity_search");
		// Only a positive id is applied; otherwise no content view is set here.
		if (resId > 0){
			setContentView(resId);
		}
		initReceiver();
		setupViews();
	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}
	
	private void initReceiver(){
		mReceiver = new AppStateReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.fenrelia.appcenter.action.app_install");
		filter.addAction("com.fenrelia.appcenter.action.app_remove");
		filter.addAction("com.fenrelia.appcenter.action.download_state_changed");
		filter.addAction("com.fenrelia.appcenter.action.install_state_changed");
		filter.addAction("com.fenrelia.appcenter.action.action_delete_downloadfile");
		registerReceiver(mReceiver, filter);	
	}

	class AppStateReceiver extends BaseBroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			super.onReceive(context, intent);
			// The fragment gets the broadcast after the base receiver's own handling, with the
			// same context and intent.
			mSearchFragment.onReceive(context, intent);
		}
	}
	
	private void setupViews() {
		mSearchFragment = (SearchFragment) getSupportFragmentManager().findFragmentById(ResourceUtil.getId(this, "fragment_search_result"));
		mCleanInputImg = (ImageView)findViewById(
										ResourceUtil.getId(this, "img_clean_text"));
		mCleanInputImg.setOnClickListener(this);
		mInputEt = (EditText) findViewById(
								ResourceUtil.getId(this, "pay_hot_game_search_edit"));

		findViewById(ResourceUtil.getId(this, "layout_search")).setVisibility(View.VISIBLE);
		mInputEt.setVisibility(View.VISIBLE);
		mInputEt.setOnClickListener(this);
		
		// The title text is hidden so the search box stands in its place.
		findViewById(ResourceUtil.getId(this, "common_tv_title")).setVisibility(View.GONE);

		mInputEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_SEARCH){
					onSearchBtnClick();
				}
				
				// Returning false does not consume the action, so the editor's default handling
				// still runs.
				return false;
			}
		});
		
		mInputEt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(s != null){
					String content = s.toString();
					// Empty text hides the clear icon and any other text shows it; a null Editable
					// leaves the icon as it was.
					if(content != null && content.equals("")){
						mCleanInputImg.setVisibility(View.GONE);
					}else{
						mCleanInputImg.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	@Override
	protected void onSearchBtnClick() {
		// The text is sent as it is, empty or not, and the keyboard is hidden only after the
		// fragment has been asked to search.
		String content = mInputEt.getText().toString();
		mSearchFragment.onSearch(content);
		hideSoftInput(this);
	}

	@Override
	public void onClick(View v) { 
		int id = v.getId();
		// The edit field shares this listener, but only the clear icon matches; emptying the text
		// also fires afterTextChanged, which hides the icon.
		if (id == ResourceUtil.getId(this, "img_clean_text")){//清除搜索框
			mInputEt.setText("");
		}
	}

}
