/*
 * Hosts a two-page ViewPager (online games, then download manager) kept in step with a RadioGroup
 * of tabs. onCreate initializes the app-center SDK if needed, inflates the layout by resource
 * name, and then wires the pager and the tabs. Checking a tab switches the page; selecting a page
 * checks the matching tab and swaps the title layout's background. For the activity's lifetime,
 * install, remove and download-state broadcasts are received and forwarded to the online game
 * fragment.
 */
package com.fenrelia.appcenter.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fenrelia.appcenter.AppCenterSDK;
import com.fenrelia.appcenter.adapter.FragmentListAdapter;
import com.fenrelia.appcenter.common.AppCenterManager;
import com.fenrelia.appcenter.common.BaseCommonTitleFragmentActivity;
import com.fenrelia.appcenter.download2.StorageUtil;
import com.fenrelia.framework.common.base.BaseBroadcastReceiver;

import java.util.ArrayList;

public class AppListFragmentActivity extends BaseCommonTitleFragmentActivity{
	
	private FragmentListAdapter mPagerAdapter;
	
    private RadioGroup mRadioGroup;
    
    private ViewPager mViewPager;
    
    private OnlineGameFragment onlineGameFragment;
   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Runs before super.onCreate, so the manager is already initialized when the base class's
    	// onCreate and setupViews run.
    	if(!AppCenterManager.getInstance().isInitialized()){
			AppCenterSDK.init(getApplicationContext(), StorageUtil.getRootPath() + "SampleVendor/AppCenter/",
					Configuration.ORIENTATION_PORTRAIT, true, 0, 0, 0, 0L, 0, "", 30, "");
		}
    	
        super.onCreate(savedInstanceState);
        
        int viewId = com.fenrelia.appcenter.download2.ResourceUtil.getLayoutId(this, "ac_activity_app_list");
        // Layout ids are resolved by name, and 0 means no such resource. In that case no views are
        // set up, but the receiver below is still registered.
        if(viewId != 0){
            this.setContentView(viewId); 
            setupViews();
        }
        
        this.initReceiver();
    }


	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}



	private void setupViews() {
    	int id = 0;
    	
    	id = com.fenrelia.appcenter.download2.ResourceUtil.getId(this, "appcenter_viewpager");
        if(id != 0){
        	this.mViewPager = (ViewPager)findViewById(id);
        }
		
		ArrayList<Fragment> list =new ArrayList<Fragment>();
		// List order fixes the page indices. switchPage(0/1) and onPageSelected both
		// assume the radio buttons appear in this same order.
		onlineGameFragment = (OnlineGameFragment)OnlineGameFragment.newInstance();
		list.add(onlineGameFragment);
		list.add(DownloadFragment.newInstance());

		mPagerAdapter = new FragmentListAdapter(getSupportFragmentManager());
		mPagerAdapter.setFragments(list);

		mViewPager.setAdapter(mPagerAdapter);

		// 页卡滑动监听器
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int index) {
		        // The page index is used directly as the child index in the RadioGroup, so the tab
		        // buttons must be its leading children in page order; for example, selecting page
		        // 1 reads child 1, the download-manager button.
		        int checkId = mRadioGroup.getChildAt(index).getId();
		        LinearLayout lLayout=(LinearLayout)findViewById(com.fenrelia.appcenter.download2.ResourceUtil.getId(getBaseContext(), "ac_online_title_layout"));
		        if(checkId == com.fenrelia.appcenter.download2.ResourceUtil.getId(getBaseContext(), "rb_online_game")){
		        	lLayout.setBackgroundResource(com.fenrelia.appcenter.download2.ResourceUtil.getDrawableId(getBaseContext(),"ac_select_arror_left"));
		        }else if(checkId == com.fenrelia.appcenter.download2.ResourceUtil.getId(getBaseContext(), "rb_download_manager")){
		        	lLayout.setBackgroundResource(com.fenrelia.appcenter.download2.ResourceUtil.getDrawableId(getBaseContext(),"ac_select_arror_right"));
		        }
				// The tab is checked only when it differs from the current one. Checking it fires
				// onCheckedChanged, which calls switchPage for the page that is already shown.
				if(mRadioGroup != null && mRadioGroup.getCheckedRadioButtonId() != checkId){
					((RadioButton)mRadioGroup.getChildAt(index)).setChecked(true);
				}
				
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		
        id = com.fenrelia.appcenter.download2.ResourceUtil.getId(this, "ac_radio_group");
        // The ids are captured once as finals for the listener. A 0 id (resource missing) never
        // matches, so that tab changes no page.
        final int onlineGameButtonId;
        final int downloadManagerButtonId;
        if(id != 0){
        	mRadioGroup = (RadioGroup)findViewById(id);
        	onlineGameButtonId = com.fenrelia.appcenter.download2.ResourceUtil.getId(this, "rb_online_game");
        	downloadManagerButtonId = com.fenrelia.appcenter.download2.ResourceUtil.getId(this, "rb_download_manager");
        	
            mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                	if(onlineGameButtonId != 0 && checkedId == onlineGameButtonId){
                		switchPage(0);
                	}else if(downloadManagerButtonId != 0 && checkedId == downloadManagerButtonId){
                		switchPage(1);
                	}
                }
            });
        }
        
        // set title 
        this.setCommonTitle("热门游戏");
    }
	
	private void switchPage(int index){
		// Passing false turns off the smooth-scroll animation, so tapping a tab jumps straight to
		// the page.
		mViewPager.setCurrentItem(index, false);
	}
	
	@Override
	protected void onSearchBtnClick() {
		this.startActivity(new Intent(this, AppSearchFragmentActivity.class));
	}


	/**
	 * The base receiver handles the intent first, then every received broadcast is forwarded to
	 * the online game fragment only; the download page gets none of them.
	 */
	class AppStateReceiver extends BaseBroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	super.onReceive(context, intent);
        	onlineGameFragment.onReceive(context,intent);
        }  
    }  
	
    private AppStateReceiver mReceiver;
    
    private void initReceiver() {
    	mReceiver = new AppStateReceiver();
    	// The five custom actions cover app install and removal, download and install state
    	// changes, and deletion of a downloaded file. The receiver is unregistered again in
    	// onDestroy.
    	IntentFilter pkgChangeFilter = new IntentFilter();
    	pkgChangeFilter.addAction("com.fenrelia.appcenter.action.app_install");
    	pkgChangeFilter.addAction("com.fenrelia.appcenter.action.app_remove");
    	pkgChangeFilter.addAction("com.fenrelia.appcenter.action.download_state_changed");
    	pkgChangeFilter.addAction("com.fenrelia.appcenter.action.install_state_changed");
    	pkgChangeFilter.addAction("com.fenrelia.appcenter.action.action_delete_downloadfile");
        registerReceiver(mReceiver, pkgChangeFilter);
    }
    
}
