/*
 * Shows the detail page for one game passed in by intent as an AppInfo, fetching the full details
 * on a background thread and drawing them on the UI thread. A background message starts
 * GameDetailApi; handleBackgroundMessage turns the reply into a result code, and handleUiMessage
 * switches the TipsLayout state and calls refreshView on success. Views are found by resource name
 * through ResourceUtil, and a lookup that returns 0 is skipped. Icons and screenshots go through
 * ImageLoader keyed by url plus app id, and each ImageView carries that key as its tag so
 * imageLoaded can find it later. Download progress, download errors and app broadcasts are passed
 * on to the GameDetailBottomView, and appInfo is shared by loading, refreshing and sharing.
 */
package com.fenrelia.appcenter.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.kugou.download.DownloadFile;
import com.fenrelia.appcenter.common.AppCenterManager;
import com.fenrelia.appcenter.download2.DeviceInfo;
import com.fenrelia.appcenter.download2.ImageLoader;
import com.fenrelia.appcenter.download2.ResourceUtil;
import com.fenrelia.appcenter.entity.AppInfo;
import com.fenrelia.appcenter.entity.GameDetailEntity;
import com.fenrelia.appcenter.request.GameDetailApi;
import com.fenrelia.appcenter.stats.StatsReporter;
import com.fenrelia.appcenter.widgets.GameDetailBottomView;
import com.fenrelia.appcenter.widgets.TipsLayout;
import com.fenrelia.framework.common.base.BaseBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * 游戏详情
 */
public class GameDetailActivity extends AbsDownloadActivity implements View.OnClickListener, ImageLoader.ImageLoadListener{
	/**
	 * Intent extra key that createIntent writes and initVar reads back with getSerializableExtra.
	 */
	private static final String APPINFO = "appinfo";
	/**
	 * UI code posted 500 ms after a share tap to make the share icon clickable again.
	 */
	private static final int MSG_UI_SHARE = 12;
	/**
	 * Code for the background handler; the other codes below are handled on the UI thread.
	 */
	private final int MSG_BACKGROUND_LOADDATA = 1;
	private final int MSG_LOADDATA_SUCCEED = 2;
	private final int MSG_LOADDATA_FAILED = 3;
	private final int MSG_START_LOADING = 10;
	private final int MSG_HAS_RESPONSE_BUT_NODATA = 11;
	

	/**
	 * Shown with code 1 while loading, 2 when no reply came and 3 when a reply had no game; hidden
	 * on success.
	 */
	private TipsLayout tipslayout;
	private View layoutGameDetail;

	private View returnView;
	private TextView tvTitle;
	/**
	 * Starts as the intent's extra, is replaced in refreshView by the fetched entity, and later
	 * supplies the name for the share text.
	 */
	private AppInfo appInfo;//应用信息

	private ImageView imgAppIcon;//头像
	private TextView tvAppTitle;//应用名称
	private TextView tvSize;//应用大小
	private TextView tvVersion;//应用版本
	private RatingBar ratingbar;//评分
	private TextView tv_detail;//游戏描述
	private Button btn_unfold ;
	private Button btnBack;

	/**
	 * Set by the first pre-draw pass of tv_detail, and nothing in this class clears it, so the
	 * line-count check runs only once.
	 */
	protected boolean hasGetLines;// 首次得到line

	private LinearLayout mLayoutScreenshot;//截图

	/**
	 * Holds loaded images for the page and is released in onDestroy.
	 */
	private ImageLoader mAsyncImageLoader;

	private ImageView imgShare;//分享
	private GameDetailBottomView layoutBottom;

	/**
	 * Registered in initReceiver and unregistered in onDestroy.
	 */
	private GameDetailReceiver mReceiver;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is looked up by name; 0 means it was not found, and setContentView is then
		// skipped.
		int id = ResourceUtil.getLayoutId(this, "ac_activity_game_detail");
		if(id != 0){
			setContentView(id);
		}
		// initVar runs before initView, so appInfo from the intent is already set when initView
		// fills the title, size and version.
		initVar();
		initView();
		initReceiver();
		StatsReporter.sendStatsCmd7(this);
	}
	

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Balances the registerReceiver call in initReceiver.
		unregisterReceiver(mReceiver);
		if (mAsyncImageLoader != null) {
			mAsyncImageLoader.release();
		}
	}
	
	/**
	 * Listens for five app-center actions, and every intent that matches is passed on to
	 * layoutBottom by GameDetailReceiver.
	 */
	private void initReceiver() {
		mReceiver = new GameDetailReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.fenrelia.appcenter.action.app_install");
		filter.addAction("com.fenrelia.appcenter.action.app_remove");
		filter.addAction("com.fenrelia.appcenter.action.action_delete_downloadfile");
		filter.addAction("com.fenrelia.appcenter.action.download_state_changed");
		filter.addAction("com.fenrelia.appcenter.action.install_state_changed");
		registerReceiver(mReceiver, filter);
	}


	private void initVar(){
		// With no extra, appInfo stays null and no load is requested.
		appInfo = (AppInfo) getIntent().getSerializableExtra(APPINFO);
		if (appInfo != null) {
			sendEmptyBackgroundMessage(MSG_BACKGROUND_LOADDATA);
		}
		mAsyncImageLoader = new ImageLoader();
	}
	
	private void initView(){
		int resId = ResourceUtil.getId(this, "tips_layout");
		if (resId != 0) {
			tipslayout = (TipsLayout) findViewById(resId);
			// The refresh button reissues the same background load, and only when there is an app
			// to load.
			tipslayout.setOnRefreshButtonClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (appInfo != null) {
						sendEmptyBackgroundMessage(MSG_BACKGROUND_LOADDATA);
					}
				}
			});
		}
		int resid_ll_screenshot = ResourceUtil.getId(this, "ll_screenshot");
		if (resid_ll_screenshot != 0) {
			mLayoutScreenshot = (LinearLayout) findViewById(resid_ll_screenshot);
		}
		int layout_game_detailId = ResourceUtil.getId(this, "layout_game_detail");
		if (layout_game_detailId != 0) {
			layoutGameDetail = findViewById(layout_game_detailId);
		}

		// 查找bottom布局的view
		int layout_bottomId = ResourceUtil.getId(this, "layout_bottom");
		if (layout_bottomId != 0) {
			layoutBottom = (GameDetailBottomView) findViewById(layout_bottomId);

		}

		// The share icon belongs to the bottom bar view, so it is taken from layoutBottom and not
		// found by id.
		imgShare = layoutBottom.getImgShare();// 分享
		imgShare.setOnClickListener(this);

		// 查找头布局
		int common_title_back_imageId = ResourceUtil.getId(this, "common_btn_back");
		if (common_title_back_imageId != 0) {
			returnView = findViewById(common_title_back_imageId);
		}
		returnView.setOnClickListener(this);

		int common_title_textId = ResourceUtil.getId(this, "common_tv_title");
		if (common_title_textId != 0) {
			tvTitle = (TextView) findViewById(common_title_textId);
		}
		// The title shows the intent's name at once, before the server reply, and refreshView sets
		// it again from the fetched data.
		if (appInfo != null && !TextUtils.isEmpty(appInfo.getAppName())) {
			tvTitle.setText(appInfo.getAppName() + "");
		}
		// This uses the same resource name as returnView, so both fields point at one view.
		int btnBackId = ResourceUtil.getId(this, "common_btn_back");
		if (btnBackId > 0) {
			btnBack = (Button) findViewById(btnBackId);
			btnBack.setOnClickListener(this);
		}

		int img_app_iconId = ResourceUtil.getId(this, "img_app_icon");
		if (img_app_iconId != 0) {
			imgAppIcon = (ImageView) findViewById(img_app_iconId);//appIcon布局
		}
		int tv_app_titleId = ResourceUtil.getId(this, "tv_app_title");
		if (tv_app_titleId != 0) {
			tvAppTitle = (TextView) findViewById(tv_app_titleId);//appTitle布局
		}
		int tv_sizeId = ResourceUtil.getId(this, "tv_size");
		if (tv_sizeId != 0) {
			tvSize = (TextView) findViewById(tv_sizeId);
			if (appInfo != null && !TextUtils.isEmpty(appInfo.getVersionName())) {
				tvSize.setText("应用大小：" + DeviceInfo.formatFileSize(appInfo.getFileSize()));
			}
		}
		int tv_versionId = ResourceUtil.getId(this, "tv_version");
		if (tv_versionId != 0) {
			tvVersion = (TextView) findViewById(tv_versionId);//版本号布局
			if (appInfo != null && !TextUtils.isEmpty(appInfo.getVersionName())) {
				tvVersion.setText("当前版本：" + appInfo.getVersionName());
			}
		}
		int ratingbar_app_gradeId = ResourceUtil.getId(this, "ratingbar_app_grade");
		if (ratingbar_app_gradeId != 0) {
			ratingbar = (RatingBar) findViewById(ratingbar_app_gradeId);//评分布局
		}
		//查找游戏介绍
		int btn_unfoldId = ResourceUtil.getId(this, "btn_unfold");
		if (btn_unfoldId != 0) {
			btn_unfold = (Button) findViewById(btn_unfoldId);//展开按钮

			btn_unfold.setOnClickListener(this);
		}
		
		int common_btn_searchId=ResourceUtil.getId(this, "common_btn_search");
		if(common_btn_searchId>0){
			findViewById(ResourceUtil.getId(this, "common_btn_search")).setOnClickListener(this);
		}
		
		
		int searchBtnId=ResourceUtil.getId(this, "common_btn_search");
		findViewById(searchBtnId).setOnClickListener(this);
		
	}

	@Override
	protected void handleBackgroundMessage(Message msg) {
		switch (msg.what) {
		case MSG_BACKGROUND_LOADDATA:// 后台线程取数据返回
			sendEmptyUiMessage(MSG_START_LOADING);
			GameDetailApi task = new GameDetailApi();
			// appInfo is not null here, because MSG_BACKGROUND_LOADDATA is sent only after a null
			// check.
			GameDetailApi.GameDetailResponse response = task.requestGameDetail(appInfo.getAppId());
			// If the activity is closing while the request ran, the result is dropped and no UI
			// message is sent.
			if (isFinishing()) {
				return;
			}
			// Three outcomes: an ok response with a game goes to the UI thread as msg.obj, a reply
			// without usable data or game shows tip state 3, and a null or missing reply shows tip
			// state 2.
			if (response != null && response.isOk() && response.hasGame()) {
				Message message = new Message();
				message.what = MSG_LOADDATA_SUCCEED;
				message.obj = response;
				sendUiMessage(message);
			} else {
				if (response != null && response.isResponse()) {
					sendEmptyUiMessage(MSG_HAS_RESPONSE_BUT_NODATA);
				} else {
					Message message = new Message();
					message.what = MSG_LOADDATA_FAILED;
					sendUiMessage(message);
				}
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void handleUiMessage(Message msg) {
		switch (msg.what) {
		case MSG_LOADDATA_FAILED:
			// Code 2 is the no-reply state, and the detail area is hidden behind it.
			tipslayout.show(2);
			layoutGameDetail.setVisibility(View.GONE);
			break;
		case MSG_START_LOADING:
			tipslayout.show(1);
			break;
		case MSG_LOADDATA_SUCCEED:
			// msg.obj is the response attached in handleBackgroundMessage, which sends this code
			// only after isOk and hasGame passed.
			GameDetailApi.GameDetailResponse response = (GameDetailApi.GameDetailResponse) msg.obj;
			GameDetailEntity gde = response.getEntity();
			refreshView(gde);
			tipslayout.hide();
			layoutGameDetail.setVisibility(View.VISIBLE);
			break;
		case MSG_HAS_RESPONSE_BUT_NODATA:
			tipslayout.show(3);
			layoutGameDetail.setVisibility(View.GONE);
			break;
		case MSG_UI_SHARE:
			// Undoes the setClickable(false) done when share was tapped.
			findViewById(ResourceUtil.getId(this, "img_share")).setClickable(true);
			break;
		}
	}
		
	/**
	 * 刷新界面
	 */
	private void refreshView(GameDetailEntity gde) {
		if (gde != null) {
			// The entity is assigned to the AppInfo field, so the bottom bar, size, version and
			// share text all use the server values from here on.
			appInfo = gde;
			layoutBottom.setAppInfo(appInfo);//设置appInfo

			tvTitle.setText(appInfo.getAppName() + "");
			String iconUrl = gde.getIconUrl();
			String imgKey = iconUrl + "-" + gde.getAppId();
			String savePath =  AppCenterManager.getInstance().getImagePath() + DeviceInfo.getFileNameFromUrl(iconUrl);
			imgAppIcon.setTag(imgKey);
			Bitmap bitmap = mAsyncImageLoader.loadImage(this, imgKey, iconUrl, savePath, this);
			// A null result means the image is not ready yet, so a default icon is shown and
			// imageLoaded swaps in the bitmap when the loader calls back with this key.
			if (bitmap == null) {
				imgAppIcon.setImageResource(ResourceUtil.getDrawableId(this, "ac_app_icon_default"));
			} else {
				imgAppIcon.setImageBitmap(bitmap);
			}

			tvAppTitle.setText(gde.getAppName());
			ratingbar.setRating(gde.getRecommend());

			
			int tv_detailId = ResourceUtil.getId(this, "tv_detail");
			if (tv_detailId != 0) {
				tv_detail = (TextView) findViewById(tv_detailId);//游戏简介布局

				tv_detail.setOnClickListener(this);
				tv_detail.setText("游戏介绍" + "\n" + gde.getIntroduce());
				// The button is shown first, and the pre-draw check below hides it if the text is
				// short enough.
				btn_unfold.setVisibility(View.VISIBLE);
				
				final ViewTreeObserver viewTreeObserver = tv_detail.getViewTreeObserver();
				viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						// onPreDraw fires before each frame, and the flag limits the measuring to
						// the first one. Example: text laid out on 8 lines is cut to 5 and keeps
						// the button, while 3 lines hides the button.
						if (!hasGetLines) {
							hasGetLines = true;
							if (tv_detail.getLineCount() > 5) {
								tv_detail.setLines(5); 
								btn_unfold.setVisibility(View.VISIBLE);
							} else {
								btn_unfold.setVisibility(View.GONE);
							}
						}
						// Returning true lets the current frame draw.
						return true;
					}
				});
			}
			
			int tv_sizeId = ResourceUtil.getId(this, "tv_size");
			if (tv_sizeId != 0) {
				tvSize = (TextView) findViewById(tv_sizeId);
				if (appInfo != null && !TextUtils.isEmpty(appInfo.getVersionName())) {
					tvSize.setText("应用大小：" +  DeviceInfo.formatFileSize(appInfo.getFileSize()));
				}
			}
			int tv_versionId = ResourceUtil.getId(this, "tv_version");
			if (tv_versionId != 0) {
				tvVersion = (TextView) findViewById(tv_versionId);
				if (appInfo != null && !TextUtils.isEmpty(appInfo.getVersionName())) {
					tvVersion.setText("当前版本：" + appInfo.getVersionName());
				}
			}
			int tv_companyId = ResourceUtil.getId(this, "tv_company");
			if (tv_companyId != 0) {
				TextView tv_company = (TextView) findViewById(tv_companyId);
				tv_company.setText("公        司：" + gde.getCompany());
			}
			int tv_game_categoryId = ResourceUtil.getId(this, "tv_game_category");
			if (tv_game_categoryId != 0) {
				TextView tv_game_category = (TextView) findViewById(tv_game_categoryId);
				tv_game_category.setText("游戏类型：" + gde.getApplicationType());
			}
			int tv_update_timeId = ResourceUtil.getId(this, "tv_update_time");
			if (tv_update_timeId != 0) {
				TextView tv_update_time = (TextView) findViewById(tv_update_timeId);
				tv_update_time.setText("更新时间：" + gde.getUpdateTime());
			}
			int tv_fit_sysId = ResourceUtil.getId(this, "tv_fit_sys");
			if (tv_fit_sysId != 0) {
				TextView tv_fit_sys = (TextView) findViewById(tv_fit_sysId);
				tv_fit_sys.setText("适用固件：" + gde.getFavorited());
			}
			int tv_languageId = ResourceUtil.getId(this, "tv_language");
			if (tv_languageId != 0) {
				TextView tv_language = (TextView) findViewById(tv_languageId);
				tv_language.setText("语        言：" + gde.getLanguage());
			}

			// Each screenshot URL gets its own inflated item, appended to mLayoutScreenshot in
			// list order.
			ArrayList<String> urlList = gde.getImgUrlList();
			
			int resId = ResourceUtil.getLayoutId(this, "ac_item_detail_info_imageview");
			for (String url : urlList) {
				// If the item layout is not found, the loop adds nothing.
				if (resId > 0) {
					ViewGroup group = (ViewGroup) LayoutInflater.from(this).inflate(resId, null);
					ImageView iv = (ImageView) group.findViewById(ResourceUtil.getId(this, "iv_screenshot"));
					mLayoutScreenshot.addView(group);
					
					// Screenshot keys follow the same url-plus-app-id rule as the icon, so
					// imageLoaded can match each one by tag.
					String shotKey = url + "-" + gde.getAppId();
					String shotSavePath =  AppCenterManager.getInstance().getImagePath() + DeviceInfo.getFileNameFromUrl(url);
					iv.setTag(shotKey);
					Bitmap shotBitmap = mAsyncImageLoader.loadImage(this, shotKey, url, shotSavePath, this);
					if (shotBitmap == null) {
						iv.setImageResource(ResourceUtil.getDrawableId(this, "ac_app_screenshot_default"));
					} else {
						iv.setImageBitmap(shotBitmap);
					}
				}
			}
		}
	}

	public int dip2px(Context context, float dpValue) {
		// The device density turns dp into pixels.
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds positive values to the nearest pixel. Example: 3
		// dp at density 1.5 gives 4.5 + 0.5 = 5.0, which is 5 px.
		return (int) (dpValue * scale + 0.5f);
	}

	public static Intent createIntent(FragmentActivity activity, AppInfo app) {
		// The AppInfo is stored under APPINFO, where initVar reads it with getSerializableExtra.
		Intent intent = new Intent(activity, GameDetailActivity.class);
		intent.putExtra(APPINFO, app);
		return intent;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Tapping either the unfold button or the description text toggles the description.
		if(id == ResourceUtil.getId(this, "btn_unfold") || v == tv_detail){
			// An end ellipsis means the text is folded, so the text is opened to unlimited lines;
			// otherwise it is folded back to 5 lines with an end ellipsis.
			if (tv_detail.getEllipsize() == TextUtils.TruncateAt.END) {
				tv_detail.setEllipsize(null);
				tv_detail.setMaxLines(Integer.MAX_VALUE);
				btn_unfold.setText("收起");
				int leftId = ResourceUtil.getDrawableId(this, "ac_restract");
				if(leftId > 0){
					Drawable leftDrawable = getResources().getDrawable(leftId);
					// setCompoundDrawables draws with the drawable's own bounds, so they are set
					// to its natural size first.
					leftDrawable.setBounds(0, 0, leftDrawable.getIntrinsicWidth(), leftDrawable.getIntrinsicHeight());
					btn_unfold.setCompoundDrawables(leftDrawable, null, null, null);
				}
			} else {
				tv_detail.setMaxLines(5);
				tv_detail.setEllipsize(TextUtils.TruncateAt.END);
				btn_unfold.setText("展开");
				int leftId = ResourceUtil.getDrawableId(this, "ac_spreed");
				if(leftId > 0){
					Drawable leftDrawable = getResources().getDrawable(leftId);
					leftDrawable.setBounds(0, 0, leftDrawable.getIntrinsicWidth(), leftDrawable.getIntrinsicHeight());
					btn_unfold.setCompoundDrawables(leftDrawable, null, null, null);
				}
			}
		} else if (id == ResourceUtil.getId(this, "common_btn_back")){
			onBackPressed();
		} else if (id == ResourceUtil.getId(this, "img_share")){
			// The share icon is disabled until MSG_UI_SHARE comes back 500 ms later, so a quick
			// second tap does not open the share dialog twice.
			v.setClickable(false);
			String text = "我正在玩示例游戏《" + appInfo.getAppName() + "》，现在已经天下无敌，有胆就到games.example下载和我pk吧，哈哈~";
			DeviceInfo.shareText(this, "分享给朋友", text);
			sendEmptyUiMessageDelayed(MSG_UI_SHARE, 500);
		} else if (id == ResourceUtil.getId(this, "common_btn_search")) {
			startActivity(new Intent(this, AppSearchFragmentActivity.class));
		}
	}

	// 获得所有可接收纯文本分享的Activity的信息
	public List<ResolveInfo> getShareTargets(Context context) {
		// Describes a plain-text ACTION_SEND, and the package manager lists every activity that
		// can handle it, which may be an empty list.
		Intent intent = new Intent(Intent.ACTION_SEND, null);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setType("text/plain"); // 纯文本
		PackageManager pm = context.getPackageManager();
		// 通过查询，获得所有ResolveInfo对象.
		return pm.queryIntentActivities(intent, 0);
	}

	@Override
	public void imageLoaded(Bitmap bitmap, String key) {
		// Finds the target by the key set as its tag anywhere in the window; if no view carries
		// that key, or no bitmap came back, nothing changes.
		View view = getWindow().getDecorView().findViewWithTag(key);
		if (view != null && (view instanceof ImageView)) {
			ImageView iv = (ImageView) view;
			if (bitmap != null) {
				iv.setImageBitmap(bitmap);
				// The new image fades in over 300 ms in place of the default picture.
				DeviceInfo.fadeIn(this, view, 300);
			}
		}
	}

	class GameDetailReceiver extends BaseBroadcastReceiver {
	    
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        // The base class handles the intent first, then the bottom bar updates its state from
	        // the same intent.
	        super.onReceive(context, intent);
	        layoutBottom.onReceive(context, intent);
	    }
	}

	@Override
	protected void onProgressChanged(DownloadFile downloadFile, int what) {
		// Download progress goes only to the bottom bar, which shows the download state.
		layoutBottom.onProgressChanged(downloadFile, what);
	}

	@Override
	protected void onError(DownloadFile downloadFile, int error) {
		// Download errors are handled by the bottom bar as well.
		layoutBottom.onError(downloadFile, error);
	}
}
