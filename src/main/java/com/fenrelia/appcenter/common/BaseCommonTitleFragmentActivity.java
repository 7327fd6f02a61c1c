/*
 * Base download activity that wires a shared title bar. After a subclass sets its layout,
 * onContentChanged finds the back button, title, search button and bar layout by resource name and
 * attaches click handlers. Subclasses adjust the bar through the protected setters. They can
 * override onBackBtnClick, which finishes the activity, or onSearchBtnClick, which does nothing.
 * Download callbacks are empty here for subclasses to override.
 */
package com.fenrelia.appcenter.common;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.kugou.download.DownloadFile;
import com.fenrelia.appcenter.activity.AbsDownloadActivity;
import com.fenrelia.appcenter.download2.ResourceUtil;

/**
 * 通用标题栏Activity
 *
 */
public class BaseCommonTitleFragmentActivity extends AbsDownloadActivity {

	private View mTitleBarLayout;
	private Button mBackBtn;
	private TextView mTitle;
	protected View mSearchBtn;
	
	@Override
	protected void onProgressChanged(DownloadFile downloadFile, int state) {
		
	}

	@Override
	protected void onError(DownloadFile downloadFile, int state) {
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public void onContentChanged() {
		// The framework calls this after setContentView, so ids resolve against the subclass
		// layout; a layout lacking any of the four views throws IllegalArgumentException.
		super.onContentChanged();
		
		// Ids are looked up by name at runtime through ResourceUtil.
		int backBtnId = ResourceUtil.getId(this, "common_btn_back");
		mBackBtn = (Button) findViewById(backBtnId);
		int titleId = ResourceUtil.getId(this, "common_tv_title");
		mTitle = (TextView) findViewById(titleId);
		int searchBtnId = ResourceUtil.getId(this, "common_btn_search");
		mSearchBtn = findViewById(searchBtnId);
		int titleBarLayoutId = ResourceUtil.getId(this, "ac_common_title_bar_layout");
		mTitleBarLayout = findViewById(titleBarLayoutId);
		if (mBackBtn == null) {
			throw new IllegalArgumentException("can not find R.id.common_btn_back.");
		}
		if (mTitle == null) {
			throw new IllegalArgumentException("can not find R.id.common_tv_title.");
		}

		if (mSearchBtn == null) {
			throw new IllegalArgumentException("can not find R.id.common_btn_search.");
		}

		if (mTitleBarLayout == null) {
			throw new IllegalArgumentException("can not find R.id.ac_common_title_bar_layout.");
		}
		mBackBtn.setOnClickListener(mBackBtnClickListener);
		mSearchBtn.setOnClickListener(mSearchBtnClickListener);
		
	}

	/**
	 * The null check makes calls made before the content is set do nothing instead of throwing;
	 * the other setters follow the same rule.
	 */
	protected void setCommonTitle(String title) {
		if (mTitle != null) {
			mTitle.setText(title);
		}
	}
	
	protected void setCommonTitle(int strResId) {
		if (mTitle != null) {
			mTitle.setText(strResId);
		}		
	}

	protected void setTitleBarBackground(int resId) {
		if (mTitleBarLayout != null) {
			mTitleBarLayout.setBackgroundResource(resId);
		}
	}

	protected void setBackBtnBackground(int resId) {
		if (mBackBtn != null) {
			mBackBtn.setBackgroundResource(resId);
		}
	}

	protected void setBackBtnText(String text) {
		if (mBackBtn != null) {
			mBackBtn.setText(text);
		}
	}
	
	protected void setSearchBtnVisibility(int visibility) {
		if (mSearchBtn != null) {
			mSearchBtn.setVisibility(visibility);
		}
	}

	private View.OnClickListener mBackBtnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			onBackBtnClick();
		}
	};

	protected void onBackBtnClick() {
		finish();
	}
	
	private View.OnClickListener mSearchBtnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			onSearchBtnClick();
		}
	};
	
	protected void onSearchBtnClick() {
		
	}
	
}
