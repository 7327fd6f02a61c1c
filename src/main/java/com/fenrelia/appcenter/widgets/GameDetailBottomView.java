/*
 * Drives the bottom bar of a game detail screen for one AppInfo, switching between a
 * download-progress panel and an install/launch panel. setAppInfo must come first, and onReceive,
 * onProgressChanged and onError return early while no app is set. Those three take broadcasts and
 * download callbacks from outside and refresh panel visibility and the MagicButton's text and
 * icon. The button's tag holds the saved DownloadFile record or, without one, the AppInfo. Bar
 * clicks are passed to the MagicButton with the record as the clicked view's tag.
 */
package com.fenrelia.appcenter.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.kugou.download.DownloadFile;
import com.kugou.download.manager.ParamsWrapper;
import com.fenrelia.appcenter.activity.GameDetailActivity;
import com.fenrelia.appcenter.download.DownloadInfoOperator;
import com.fenrelia.appcenter.entity.AppInfo;
import com.fenrelia.appcenter.download2.DeviceInfo;
import com.fenrelia.appcenter.download2.DownloadHelper;
import com.fenrelia.appcenter.download2.FileUtil;
import com.fenrelia.appcenter.download2.InstallHelper;
import com.fenrelia.appcenter.download2.ResourceUtil;
import com.fenrelia.framework.download.DownloadServiceUtil;

public class GameDetailBottomView extends LinearLayout implements OnClickListener {

    /**
     * Cached from getContext in initVar; initView reads it, so initVar has to run first.
     */
    private Context context;

    /**
     * Panel for the not-downloading state; every method here that changes its visibility sets
     * layoutDownloading to the opposite.
     */
    private View layoutNotDownloading;
    private View layoutDownloading;

    /**
     * Button whose tag holds either the saved DownloadFile record or the AppInfo;
     * MagicButton.onClick and updateMagicBtnState decide what to do from that tag.
     */
    private MagicButton magicBtnDownloading;
    private ProgressBar progressbar;
    private ImageView imgDeleteDownloading;
    private TextView tvDownloadingInfo;

    private ImageView imgShare;//分享

    /**
     * Null until setAppInfo; the broadcast and download callbacks ignore events while it is null.
     */
    private AppInfo appInfo;

    public GameDetailBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ResourceUtil resolves resources by name at runtime; a result of 0 means the layout was
        // not found, and inflation is skipped.
        int layoutId = ResourceUtil.getLayoutId(context, "ac_layout_game_detail_bottom");
        if (layoutId != 0) {
            LayoutInflater.from(context).inflate(layoutId, this);
        }
        // initVar must precede initView because initView looks up every id through the context
        // field.
        initVar();
        initView();
    }

    /**
     * 初始化变量
     */
    private void initVar() {

        context = getContext();

    }

    /**
     * 初始化View
     */
    private void initView() {
        imgDeleteDownloading = (ImageView) findViewById(ResourceUtil.getId(
                context, "img_delete_downloading"));

        tvDownloadingInfo = (TextView) findViewById(ResourceUtil.getId(context,
                "downloading_intro"));

        View layoutInstall = findViewById(ResourceUtil.getId(context,
                "ll_install"));

        imgShare = (ImageView) findViewById(ResourceUtil.getId(context,
                "img_share"));

        // The install area, the progress bar and its background text all route to onClick here;
        // the share icon gets no listener in this class.
        layoutInstall.setOnClickListener(this);
        imgDeleteDownloading.setOnClickListener(this);

        magicBtnDownloading = (MagicButton) findViewById(ResourceUtil.getId(
                context, "downloading_btn"));

        progressbar = (ProgressBar) findViewById(ResourceUtil.getId(context,
                "downloading_progressbar"));

        progressbar.setOnClickListener(this);

        View view = findViewById(ResourceUtil.getId(context,
                "tv_bar_bg"));
        view.setOnClickListener(this);

        layoutNotDownloading = findViewById(ResourceUtil.getId(context,
                "layout_not_downloading"));
        layoutDownloading = findViewById(ResourceUtil.getId(context,
                "layout_downloading"));

    }

    private void initDownloading() {
        if (appInfo == null) {
            return;
        }
        // An installed app wins over any download record and shows the launch state.
        if (DeviceInfo
                .isAppInstalled(context, appInfo.getPackageName())) {
            updateBtnInstallAndHitView(2);
        } else {
            // Without a positive app id and a package name, no record is looked up and the tag is
            // left unchanged; only a toast is shown.
            if (appInfo.getAppId() > 0
                    && !TextUtils.isEmpty(appInfo.getPackageName())) {
                DownloadFile downloadFile = queryDownloadFileIsExist(appInfo);
                if (downloadFile != null) {
                    // Storing the record lets later clicks and updateMagicBtnState see this
                    // download.
                    magicBtnDownloading.setTag(downloadFile);

                    boolean isDownloadFinish = false;
                    if (downloadFile != null) {
                        int state = downloadFile.getState();
                        // A record counts as finished only when its state is 5 and its file is
                        // still on disk; a state-5 record whose file was removed falls through to
                        // the percent checks.
                        if (state == 5) {
                            isDownloadFinish = FileUtil.isFileExists(downloadFile
                                    .getFilePath());
                        }
                    }
                    if (isDownloadFinish) {
                        layoutDownloading.setVisibility(View.GONE);
                        layoutNotDownloading.setVisibility(View.VISIBLE);
                        magicBtnDownloading.setText("安装");
                    } else if (DownloadHelper.getPercent(downloadFile) == 100) {
                        // Reached at 100 percent without a finished file: the idle panel is shown
                        // and the button text is left unchanged.
                        layoutDownloading.setVisibility(View.GONE);
                        layoutNotDownloading.setVisibility(View.VISIBLE);
                    } else {
                        // Partial download: for example, a record at 37 percent sets the bar to
                        // 37, and updateMagicBtnState then picks the percent, pause, resume or
                        // start label.
                        progressbar.setProgress(DownloadHelper
                                .getPercent(downloadFile));
                        tvDownloadingInfo.setText(DownloadHelper
                                .getDetailText(downloadFile,
                                        true, true, true));

                        updateMagicBtnState(downloadFile);
                        layoutDownloading.setVisibility(View.VISIBLE);
                        layoutNotDownloading.setVisibility(View.GONE);
                    }
                } else {
                    // With no record the AppInfo itself becomes the tag, so a MagicButton click
                    // starts a fresh download from it.
                    magicBtnDownloading.setTag(appInfo);
                }
            } else {
                Toast.makeText(context,
                        "包名不能为空", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 查询下载文件
     */
    private DownloadFile queryDownloadFileIsExist(AppInfo appInfo) {
        // An empty package name returns null with a toast, which callers treat the same as no
        // record.
        if (TextUtils.isEmpty(appInfo.getPackageName())) {
            Toast.makeText(context,
                    "包名不能为空", Toast.LENGTH_SHORT).show();
            return null;
        }
        // Looks up the record by the app's download key, restricted to classid 1.
        String selection = "key=? and classid=?";
        String[] selectionArgs = new String[] { appInfo.getDownloadFileKey(),
                String.valueOf(1) };

        return DownloadInfoOperator.getInstance().query(selection,
                selectionArgs);
    }

    /**
     * Dispatches on the intent action; actions other than the five handled here are ignored.
     * Download and install events act only when their key or package name matches the current app.
     */
    public void onReceive(Context context, Intent intent) {
        if (appInfo == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.fenrelia.appcenter.action.download_state_changed".equals(action)) {
            int state = intent.getIntExtra("state", 0);
            String key = intent.getStringExtra("key");
            if (key.equals(appInfo.getDownloadFileKey())) {// 具体下载的key
                // Re-reads the record so the tag reflects the latest stored state; a missing
                // record leaves the old tag in place.
                DownloadFile downloadFile = queryDownloadFileIsExist(appInfo);
                if (downloadFile != null) {
                    magicBtnDownloading.setTag(downloadFile);
                }
                // States 1 and 2 show the progress panel only when a record exists, and 5 and 6
                // return to the idle panel; other states leave the panels alone.
                if (state == 1
                        || state == 2) {
                    if (downloadFile != null) {
                        layoutDownloading.setVisibility(View.VISIBLE);
                        layoutNotDownloading.setVisibility(View.GONE);
                    }
                } else if (state == 5
                        || state == 6) {
                    layoutDownloading.setVisibility(View.GONE);
                    layoutNotDownloading.setVisibility(View.VISIBLE);
                }
                // Without a record the tag may still hold the AppInfo, and the button stays as is.
                if (magicBtnDownloading.getTag() instanceof DownloadFile) {
                    updateMagicBtnState((DownloadFile) magicBtnDownloading.getTag());
                }
            }
        } else if ("com.fenrelia.appcenter.action.action_delete_downloadfile".equals(action)) {
            // Deletion events are not matched by key, so any deletion resets this bar.
            magicBtnDownloading.setText("下载");
            updateCancelDownloadFileView();
        } else if ("com.fenrelia.appcenter.action.app_install".equals(action)) {
            String packageName = intent.getStringExtra("packageName");
            if (packageName.equals(appInfo.getPackageName())) {
                updateBtnInstallAndHitView(2);
            }
        } else if ("com.fenrelia.appcenter.action.app_remove".equals(action)) {
            String packageName = intent.getStringExtra("packageName");
            if (packageName.equals(appInfo.getPackageName())) {
                updateBtnInstallAndHitView(0);
            }
        } else if ("com.fenrelia.appcenter.action.install_state_changed".equals(action)) {
            int state = intent.getIntExtra("state", -1);
            String packageName = intent.getStringExtra("packageName");
            if (packageName.equals(appInfo.getPackageName())) {
                // The -1 default marks a missing extra and is ignored; 1, 2 and 3 map to the
                // installing, launch and install states of updateBtnInstallAndHitView.
                if (state != -1) {
                    if (state == 1) {
                        updateBtnInstallAndHitView(1);
                    } else if (state == 2) {
                        updateBtnInstallAndHitView(2);
                    } else if (state == 3) {
                        updateBtnInstallAndHitView(0);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Click priority: an existing download record goes to the MagicButton, then an installed
        // app is launched, then a new download or install starts from the AppInfo. Before
        // setAppInfo the install area does nothing.
        if (v.getId() == ResourceUtil.getId(context, "ll_install") && appInfo != null) {
            DownloadFile downloadFile = queryDownloadFileIsExist(appInfo);

            if (magicBtnDownloading != null && downloadFile != null) {
                // MagicButton.onClick reads the tag of the view it is given, not its own, so the
                // record is set on the clicked view first.
                v.setTag(downloadFile);
                magicBtnDownloading.onClick(v);
            } else if (DeviceInfo.isAppInstalled(
                    context, appInfo.getPackageName())) {
                // The app is launched only when the hosting context is a GameDetailActivity.
                if (context instanceof GameDetailActivity) {
                    DeviceInfo.launchApp(context,
                            appInfo.getPackageName());
                }
            } else if (appInfo != null && !TextUtils.isEmpty(appInfo.getDownloadFileKey())) {
                // No record and not installed: builds parameters from the AppInfo and installs or
                // downloads through the local performClick.
                ParamsWrapper pw = DownloadHelper.createParams(appInfo);
                performClick(pw);
            }
        } else if (v.getId() == ResourceUtil.getId(context,
                "img_delete_downloading")) {
            // The tag is cast to DownloadFile, so the delete icon expects initDownloading or
            // onReceive to have stored a record.
            DownloadFile file = (DownloadFile) magicBtnDownloading.getTag();
            DeviceInfo.deleteDownloadFile(file,
                    true);
            updateCancelDownloadFileView();
        } else if (v.getId() == ResourceUtil.getId(context,
                "downloading_progressbar") ||
                v.getId() == ResourceUtil.getId(context,
                        "tv_bar_bg")) {
            // Bar clicks need a saved record; the MagicButton then pauses a running or queued
            // download or resumes it.
            DownloadFile downloadFile = queryDownloadFileIsExist(appInfo);
            if (downloadFile != null) {
                v.setTag(downloadFile);
                magicBtnDownloading.onClick(v);
            }
        }
    }

    /**
     * Shared by the delete icon and the delete broadcast: shows the idle panel with the start icon
     * and a toast, but leaves the button's tag as it was.
     */
    private void updateCancelDownloadFileView() {
        layoutDownloading.setVisibility(View.GONE);
        layoutNotDownloading.setVisibility(View.VISIBLE);
        magicBtnDownloading.setText("下载");
        // setCompoundDrawables uses the drawable's bounds as given, so they are set to its
        // intrinsic size first.
        Drawable startIcon = getResources().getDrawable(
                ResourceUtil.getDrawableId(getContext(),
                        "ac_game_detail_start"));
        startIcon.setBounds(0, 0,
                startIcon.getIntrinsicWidth(),
                startIcon.getIntrinsicHeight());
        magicBtnDownloading.setCompoundDrawables(startIcon, null,
                null, null);

        Toast.makeText(context,
                "删除成功", Toast.LENGTH_SHORT).show();
    }

    /**
     * Uses the same finished test as initDownloading: installs the file when its record has state
     * 5 and the file exists, otherwise starts the download.
     */
    private void performClick(ParamsWrapper pw) {
        String key = pw.getKey();
        boolean isDownloadFinish = false;
        DownloadFile file = DownloadInfoOperator.getInstance().query(key);
        if (file != null) {
            int state = file.getState();
            if (state == 5) {
                isDownloadFinish = FileUtil.isFileExists(file.getFilePath());
            }
        }

        if (isDownloadFinish) {
            String filePath = file.getFilePath();
            InstallHelper.getInstance().installFile(filePath);
        } else {
            DownloadHelper.startDownload(pw, null);
        }
    }

    /**
     * Entry point: stores the app and immediately syncs the panels and button with the installed
     * state and the saved record.
     */
    public void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
        initDownloading();
    }

    /**
     * @param type 0为安装，1为安装中，2为打开
     */
    private void updateBtnInstallAndHitView(int type) {

        // Every branch hides the delete icon, including unknown types.
        imgDeleteDownloading.setVisibility(View.GONE);
        View layoutInstall = findViewById(ResourceUtil
                .getId(getContext(), "ll_install"));
        switch (type) {
            // Only the install state also switches panels; the installing and launch states leave
            // panel visibility unchanged.
            case 0:
                magicBtnDownloading.setText("安装");
                magicBtnDownloading.setCompoundDrawables(null, null, null, null);
                layoutInstall
                        .setBackgroundResource(ResourceUtil
                                .getDrawableId(getContext(),
                                        "ac_but_bg_red"));
                layoutDownloading.setVisibility(View.GONE);
                layoutNotDownloading.setVisibility(View.VISIBLE);
                break;
            case 1:
                magicBtnDownloading.setText("安装中…");
                magicBtnDownloading.setCompoundDrawables(null, null, null, null);
                layoutInstall
                        .setBackgroundResource(ResourceUtil
                                .getDrawableId(getContext(),
                                        "ac_but_bg_gray"));
                break;
            case 2:
                magicBtnDownloading.setText("启动");
                Drawable startIcon = getResources().getDrawable(
                        ResourceUtil.getDrawableId(getContext(),
                                "ac_game_detail_start"));
                startIcon.setBounds(0, 0,
                        startIcon.getIntrinsicWidth(),
                        startIcon.getIntrinsicHeight());
                magicBtnDownloading.setCompoundDrawables(startIcon,
                        null, null, null);
                layoutInstall
                        .setBackgroundResource(ResourceUtil
                                .getDrawableId(getContext(),
                                        "ac_pay_blue_button_bg"));
                break;
            default:
                break;
        }
    }

    /**
     * Updates only when the given file has the same key as the record in the button's tag. Any
     * other file, or a null or AppInfo tag, is ignored.
     */
    public void updateMagicBtnState(DownloadFile downloadFile) {
        Object tag = magicBtnDownloading.getTag();
        DownloadFile file = tag instanceof DownloadFile ? (DownloadFile) tag : null;
        if (downloadFile != null && file != null) {
            if (downloadFile.getKey().equals(
                    file.getKey())) {
                Drawable pauseIcon = getResources().getDrawable(
                        ResourceUtil.getDrawableId(getContext(),
                                "ac_game_detail_pause"));
                pauseIcon.setBounds(0, 0,
                        pauseIcon.getIntrinsicWidth(),
                        pauseIcon.getIntrinsicHeight());
                Drawable startIcon = getResources().getDrawable(
                        ResourceUtil.getDrawableId(getContext(),
                                "ac_game_detail_start"));
                startIcon.setBounds(0, 0,
                        startIcon.getIntrinsicWidth(),
                        startIcon.getIntrinsicHeight());

                // Running download: the button shows the percent with no icon, for example 37
                // becomes "37%".
                if (DownloadServiceUtil.isDownloading(downloadFile.getKey())) {
                    progressbar.setVisibility(View.VISIBLE);
                    int progress = DownloadHelper
                            .getPercent(downloadFile);
                    magicBtnDownloading.setText(progress + "%");
                    magicBtnDownloading.setCompoundDrawables(null, null, null,
                            null);
                } else {
                        progressbar.setVisibility(View.VISIBLE);
                    // A click on a queued task cancels it in MagicButton.performClick, matching
                    // the pause label shown here.
                    if (DownloadServiceUtil.isInWaittingQueue(downloadFile.getKey())) {
                        magicBtnDownloading.setCompoundDrawables(
                                pauseIcon, null, null, null);
                        magicBtnDownloading.setText("暂停");// 等待中的任务也展示暂停按钮
                    } else {

                        // A partly read file means resume: haveRead 400 with fileSize 1000 gives
                        // 继续, while 0 or 1000 gives 下载.
                        if (downloadFile.getHaveRead() > 0 && downloadFile.getHaveRead() < downloadFile.getFileSize()) {
                            magicBtnDownloading.setText("继续");
                        } else {
                            magicBtnDownloading.setText("下载");
                        }
                        magicBtnDownloading.setCompoundDrawables(
                                startIcon, null, null, null);
                    }
                }

                // State 5 overrides whatever label was chosen above with 安装, keeping the icon just
                // set.
                int state = downloadFile.getState();
                if (state == 5) {
                    magicBtnDownloading.setText("安装");
                }
            }
        }
    }

    /**
     * 下载进行中
     */
    public void onProgressChanged(DownloadFile file, int state) {
        // file must be non-null; events for other keys are dropped.
        if (appInfo != null && file.getKey().equals(appInfo.getDownloadFileKey())) {
            int progress = DownloadHelper.getPercent(file);
            progressbar.setProgress(progress);
            progressbar.setVisibility(View.VISIBLE);
            progressbar.invalidate();
            magicBtnDownloading.setText(progress + "%");
            tvDownloadingInfo.setText(DownloadHelper.getDetailText(
                    file, true, true, true));
            // The percent text is rewritten on every call. Only states 4 and 5 re-evaluate it
            // through updateMagicBtnState, which can replace it with a pause, resume or install
            // label.
            if (state == 4
                    || state == 5) {
                updateMagicBtnState(file);
            }
        }
    }

    /**
     * 下载错误
     */
    public void onError(DownloadFile file, int error) {
        // Refreshes the button for the current app's key; the error code itself is not used.
        if (appInfo != null && file.getKey().equals(appInfo.getDownloadFileKey())) {
            updateMagicBtnState(file);
        }
    }

    /**
     * The share icon gets no listener here, so the host attaches its own.
     */
    public ImageView getImgShare() {
        return imgShare;
    }
}
