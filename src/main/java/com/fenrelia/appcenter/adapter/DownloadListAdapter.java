/*
 * Backs a pinned-header expandable list of downloads: group 0 holds files still downloading, any
 * other group holds finished ones, and each child is a DownloadFile. Each child row inflates one
 * layout containing both a downloading panel and a downloaded panel and shows one of them by
 * group. Icons come from an ImageLoader: a bitmap returned at once is shown, and otherwise the
 * default icon stays until imageLoaded finds the row's ImageView by tag. updateButtonState picks
 * the action button's label and background from install, queue and finish state, and uses the
 * downloadFiles map to tell paused downloads from new ones.
 */
package com.fenrelia.appcenter.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.kugou.download.DownloadFile;
import com.fenrelia.appcenter.common.AppCenterManager;
import com.fenrelia.appcenter.download2.DeviceInfo;
import com.fenrelia.appcenter.download2.DownloadHelper;
import com.fenrelia.appcenter.download2.ImageLoader;
import com.fenrelia.appcenter.download2.ImageLoader.ImageLoadListener;
import com.fenrelia.appcenter.download2.InstallHelper;
import com.fenrelia.appcenter.download2.ResourceUtil;
import com.fenrelia.appcenter.entity.AppInfo;
import com.fenrelia.appcenter.widgets.MagicButton;
import com.fenrelia.appcenter.widgets.PinnedHeaderExpandableListAdapter;
import com.fenrelia.appcenter.widgets.PinnedHeaderExpandableListView;
import com.fenrelia.framework.download.DownloadServiceUtil;

import java.util.HashMap;
import java.util.List;

public class DownloadListAdapter extends PinnedHeaderExpandableListAdapter implements ImageLoadListener {
	private Context context;
	private LayoutInflater layoutInflater;
	
	private View.OnClickListener deleteClickListener;
	private View.OnClickListener shareClickListener;
	
	/**
	 * Keyed by download key and read only by updateButtonState to show the continue state.
	 * setDownloadFiles replaces it by keeping the passed map's reference.
	 */
	private HashMap<String,DownloadFile> downloadFiles = new HashMap<String,DownloadFile>();
	
	public DownloadListAdapter(Context context, PinnedHeaderExpandableListView listView,
			List<Object> groupData, List<List<Object>> childData) {
		super(context, listView, groupData, childData);
		this.context = context;
		this.layoutInflater =  (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		this.imageLoader = new ImageLoader();
	}
	
	/**
	 * Both click listeners are read during each bind, so setting one after rows exist only affects
	 * rows bound afterwards.
	 */
	public void setDeleteClickListener(View.OnClickListener listener){
		this.deleteClickListener = listener;
	}

	public void setShareClickListener(View.OnClickListener listener){
		this.shareClickListener = listener;
	}

	public void setDownloadFiles(HashMap<String, DownloadFile> downloadFiles) {
		this.downloadFiles = downloadFiles;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder groupViewHolder = null;
        
		// build root view
        if (convertView == null) {
        	// Holder pattern: the views are looked up once on inflation and cached in the tag, so
        	// rebinding a recycled group row skips findViewById.
        	convertView = ( layoutInflater.inflate(ResourceUtil.getLayoutId(context,"ac_score_download_group_item"), null));
        	groupViewHolder = new GroupViewHolder();
        	
            // init view
        	groupViewHolder.titleView = (TextView)convertView.findViewById(ResourceUtil.getId(context,"download_title"));
        	groupViewHolder.indicatorView = (TextView)convertView.findViewById(ResourceUtil.getId(context,"ac_download_group_indicator_text"));
        	
        	// reuse view
        	convertView.setTag(groupViewHolder);
        }else{
        	// reuse view
        	groupViewHolder = (GroupViewHolder)convertView.getTag();
        }
		
		groupViewHolder.titleView.setText(buildGroupTitle(groupPosition));
		// Expanded groups get the up-arrow drawable and collapsed ones the down arrow, each drawn
		// to the left of the indicator text.
		if(isExpanded){
			groupViewHolder.indicatorView.setText("收起");
			Drawable drawable = context.getResources().getDrawable(ResourceUtil.getDrawableId(context,"ac_group_arrow_up"));
			// You have to set bounds to your drawble even if it is defined in xml
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			groupViewHolder.indicatorView.setCompoundDrawables(drawable, null, null, null);
		}else{
			groupViewHolder.indicatorView.setText("展开");
			
			Drawable drawable = context.getResources().getDrawable(ResourceUtil.getDrawableId(context,"ac_group_arrow_down"));
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			groupViewHolder.indicatorView.setCompoundDrawables(drawable, null, null, null);
		}
		
		return convertView;
	}
	
	class GroupViewHolder {
		TextView titleView; 
		TextView indicatorView; 
	}
	
    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {

    	// The parent is remembered from the first child bound and is later searched by
    	// imageLoaded. Until a child has been bound, image callbacks change nothing.
    	if(listParent == null){
    		listParent = parent;
    	}
    	
        // No holder is kept here, so every bind repeats the findViewById lookups. Because both
        // panels live in one layout, a recycled row from either group can be reused.
        if(convertView == null){
        	convertView = layoutInflater.inflate(ResourceUtil.getLayoutId(context,"ac_score_download_child_item"), null);
        }
        
        View panelDownloading = 
        		convertView.findViewById(ResourceUtil.getId(context,"downloading_pannel"));
        View panelDownloaded = 
        		convertView.findViewById(ResourceUtil.getId(context,"downloaded_pannel"));
        
        // Only group 0 counts as downloading; every other group position renders the downloaded
        // panel.
        if(groupPosition == 0){
        	// downloading
        	panelDownloading.setVisibility(View.VISIBLE);
        	panelDownloaded.setVisibility(View.GONE);
        	this.bindDownloadingPanel(groupPosition, childPosition, panelDownloading);
        }else{
        	// downloaded
        	panelDownloading.setVisibility(View.GONE);
        	panelDownloaded.setVisibility(View.VISIBLE);
        	this.bindDownloadedPanel(groupPosition, childPosition, panelDownloaded);
        }
        
        return convertView;
    }
    
    private void bindDownloadingPanel(int groupPosition, int childPosition, View panelDownloading) {
		DownloadFile df = (DownloadFile)getChild(groupPosition, childPosition);
		
		String displayName = df.getDisplayName();
		String fileKey = df.getKey();
		// ext1 carries the icon URL, and in the downloaded panel ext2 carries the package name.
		String iconUrl = df.getExt1();
		
		// The panel gets an untagged key plus a keyed tag holding the file itself, so code holding
		// only the panel can recover either.
		panelDownloading.setTag(fileKey);
		panelDownloading.setTag(ResourceUtil.getId(context,"ac_tag_downloadfile"),df);
		
		ImageView ivIcon = (ImageView)panelDownloading.findViewById(ResourceUtil.getId(context,"downloading_icon"));
		TextView tvTitle = (TextView)panelDownloading.findViewById(ResourceUtil.getId(context,"downloading_title"));
		ProgressBar pbProgress = (ProgressBar)panelDownloading.findViewById(ResourceUtil.getId(context,"downloading_progressbar"));
		TextView tvIntro = (TextView)panelDownloading.findViewById(ResourceUtil.getId(context,"downloading_intro"));
		View btnDelete = panelDownloading.findViewById(ResourceUtil.getId(context,"downloading_delete"));
		MagicButton magicBtn = (MagicButton)panelDownloading.findViewById(ResourceUtil.getId(context,"downloading_btn"));
		
		btnDelete.setOnClickListener(this.deleteClickListener);
		// The shared delete listener tells rows apart by this tag, the DownloadFile.
		btnDelete.setTag(df);
		
		tvTitle.setText(displayName);
		magicBtn.setTag(df);
		// The tag must be set before updateButtonState, which reads its key and package from the
		// button's tag.
		this.updateButtonState(magicBtn);
		
		pbProgress.setProgress(DownloadHelper.getPercent(df));
		
		tvIntro.setText(DownloadHelper.getSpeedText(df));
		
		
		// load icon cache
		String iconPath = AppCenterManager.getInstance().getImagePath() + DeviceInfo.getFileNameFromUrl(iconUrl);
		
		
		// The tag combines URL and position: URL u at group 0, child 2 gives "u-0-2", so rows
		// showing the same icon still get distinct tags. imageLoaded looks the view up by this
		// string, and a recycled row gets a new tag, so a late callback for its old position no
		// longer finds it.
		String ivTag = iconUrl+"-"+groupPosition+"-"+childPosition;
		ivIcon.setTag(ivTag);
		// A non-null result is shown now; null shows the default icon, which a later imageLoaded
		// call may replace.
		Bitmap bmp = this.imageLoader.loadImage(this.context, ivTag, iconUrl, iconPath, this);
        if (bmp != null) {
        	ivIcon.setImageBitmap(bmp);
		}else {
			ivIcon.setImageResource(ResourceUtil.getDrawableId(context,"ac_app_icon_default"));
		}
	}
	
    private void bindDownloadedPanel(int groupPosition, int childPosition, View panelDownloaded) {
		final DownloadFile df = (DownloadFile)getChild(groupPosition, childPosition);
		
		long fileTotalSize = df.getFileSize();
		String iconUrl = df.getExt1();
		String packageName = df.getExt2();
		
		ImageView ivIcon = (ImageView)panelDownloaded.findViewById(ResourceUtil.getId(context,"downloaded_icon"));
		TextView tvTitle = (TextView)panelDownloaded.findViewById(ResourceUtil.getId(context,"downloaded_title"));
		TextView tvIntro = (TextView)panelDownloaded.findViewById(ResourceUtil.getId(context,"downloaded_intro"));
		Button btnShare = (Button)panelDownloaded.findViewById(ResourceUtil.getId(context,"downloaded_share"));
		MagicButton magicBtn = (MagicButton)panelDownloaded.findViewById(ResourceUtil.getId(context,"downloaded_btn"));

		btnShare.setTag(df);
		btnShare.setOnClickListener(this.shareClickListener);
		
		magicBtn.setTag(df);
		this.updateButtonState(magicBtn);
		
		// Local cache path: the image directory plus the file name derived from the icon URL.
		String iconPath = AppCenterManager.getInstance().getImagePath() + DeviceInfo.getFileNameFromUrl(iconUrl);
		String ivTag = iconUrl+"-"+groupPosition+"-"+childPosition;
		ivIcon.setTag(ivTag);
		Bitmap bmp = this.imageLoader.loadImage(this.context, ivTag, iconUrl,iconPath,this);
        if (bmp != null) {
        	ivIcon.setImageBitmap(bmp);
		}else {
			ivIcon.setImageResource(ResourceUtil.getDrawableId(context,"ac_app_icon_default"));
		}
		
		// Downloaded rows are titled with the file name and show the total size, whereas
		// downloading rows use the display name and the speed text.
		tvTitle.setText(df.getFileName());
		tvIntro.setText(DeviceInfo.formatFileSize(fileTotalSize));
		
	}
    
	private ViewGroup listParent;
	private ImageLoader imageLoader;

	/**
	 * The second argument is matched against view tags, so it only finds a view when it equals the
	 * url-group-child string set on an ImageView. Null bitmaps, missing views and views that are
	 * not ImageViews are ignored.
	 */
	@Override
    public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
    	if(listParent != null){
    		View view = listParent.findViewWithTag(imageUrl);
    		if(view != null && view instanceof ImageView){
    			ImageView iv = (ImageView)view;
    			if(imageBitmap != null){
        			iv.setImageBitmap(imageBitmap);
    			}
    		}
    	}
    }
	
	private boolean headerPinned = false;
	private int pinnedGroup = -1;
	private int pinnedChild = -1;
	
	@Override
	public void configureHeader(View pinnedHeader, View outHeader, int itemGroupPosition, int itemChildPosition, int alpha) {
		updateHeader(pinnedHeader, itemGroupPosition);
		updateHeader(outHeader, itemGroupPosition);
	}
	
	/**
	 * Builds the group object's string value followed by the child count in parentheses; a group
	 * "X" with 3 children gives "X(3)".
	 */
	private String buildGroupTitle(int groupPosition){
		StringBuilder sb = new StringBuilder();
		sb.append(getGroup(groupPosition));
		sb.append("(");
		sb.append(getChildrenCount(groupPosition));
		sb.append(")");
		return sb.toString();
	}
	
	private void updateHeader(View header, int groupPosition){
	}
	
	/**
	 * The first matching state decides the label and background: installed, downloading, waiting
	 * in queue, installing, download finished, present in downloadFiles (paused), and otherwise
	 * not started.
	 */
	public void updateButtonState(MagicButton btn){
		Object tag = btn.getTag();
		
		String downloadKey = null;
		String packageName = null;
		
		// The tag may be an AppInfo or a DownloadFile; any other tag, or none, leaves both the key
		// and the package null.
		if(tag != null){
			if(tag instanceof AppInfo){
				AppInfo info = (AppInfo)tag;
				downloadKey = info.getDownloadFileKey();
				packageName = info.getPackageName();
			}else if(tag instanceof DownloadFile){
				DownloadFile df = (DownloadFile)tag;
				downloadKey = df.getKey();
				packageName = df.getExt2();
			}
		}
		
		boolean isInstalled = DeviceInfo.isAppInstalled(context,packageName);
		if(isInstalled){
			btn.setText("打开");
			btn.setBackgroundResource(ResourceUtil.getDrawableId(context,"ac_selector_download_open"));
		}else{
			boolean isDownloading = DownloadServiceUtil.isDownloading(downloadKey);
			
			boolean isWaitingDownload = false;
			// The waiting queue is queried only when the file is not downloading, and both states
			// share the pause background.
			if(!isDownloading){
				isWaitingDownload = DownloadServiceUtil.isInWaittingQueue(downloadKey);
			}
			
			if(isDownloading){
				btn.setText("暂停");
				btn.setBackgroundResource(ResourceUtil.getDrawableId(context,"ac_selector_download_pause"));
			}else if(isWaitingDownload){
				btn.setBackgroundResource(ResourceUtil.getDrawableId(context,"ac_selector_download_pause"));
				btn.setText("等待中..");
			}else{
				if(InstallHelper.getInstance().isInstalling(packageName)){
					btn.setText("安装中..");
					btn.setBackgroundResource(ResourceUtil.getDrawableId(context,"ac_selector_download_install"));
				}else if(DownloadHelper.isDownloadFinished(downloadKey)){
					btn.setText("安装");
					btn.setBackgroundResource(ResourceUtil.getDrawableId(context,"ac_selector_download_install"));
				}else{
					// not installed, not downloading and not finished:
					// a known download file means the download was stopped.
					boolean isPause = downloadFiles.containsKey(downloadKey);
					if(isPause){
						btn.setText("继续");
						btn.setBackgroundResource(ResourceUtil.getDrawableId(context,"ac_selector_download_continue"));
					}else{
						btn.setText("下载");
						btn.setBackgroundResource(ResourceUtil.getDrawableId(context,"ac_selector_download_start"));
					}
				}
			}
		}
	}
}
