/*
 * Shows a task-instruction page: onCreate inflates the layout, wires a tips panel and a WebView,
 * and queues a background load. The background handler fetches the instruction through
 * TaskInstructionApi off the UI thread and posts the response back. The UI handler then drives the
 * tips panel and renders the returned HTML in the WebView. Pressing the tips panel's refresh
 * button repeats the same background load, so the load-then-display cycle can run any number of
 * times.
 */
package com.fenrelia.appcenter.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.fenrelia.appcenter.common.BaseCommonTitleFragmentActivity;
import com.fenrelia.appcenter.download2.ResourceUtil;
import com.fenrelia.appcenter.task.network.TaskInstructionApi;
import com.fenrelia.appcenter.widgets.TipsLayout;

/**
 * 积分任务说明
 */
@SuppressLint("ResourceAsColor")
public class ScoreTaskNoticeActivity extends BaseCommonTitleFragmentActivity {
	
	private static final int MSG_LOAD_DATA = 0;
	private static final int MSG_START_LOADING = 1;
	private static final int MSG_LOAD_DATA_FINISH = 2;
	
	private WebView webView;
	private TipsLayout tips;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layoutId = ResourceUtil.getLayoutId(this, "ac_score_task_activity");
        // When the layout lookup yields 0, no views are set up and no load is queued, so the
        // activity stays blank.
        if (layoutId != 0) {
        	setContentView(layoutId);
            initViews();
            sendEmptyBackgroundMessage(MSG_LOAD_DATA);
        }
    }
    
    // ----------
    // ui
    // ----------
    
    private void initViews() {
    	setCommonTitle("任务说明");
    	tips = (TipsLayout) findViewById(ResourceUtil.getId(this, "ac_tips_layout"));
    	tips.setOnRefreshButtonClickListener(new View.OnClickListener() {    		
    		@Override
    		public void onClick(View v) {
    			sendEmptyBackgroundMessage(MSG_LOAD_DATA);
    		}
    	});
    	webView = (WebView) findViewById(ResourceUtil.getId(this, "ac_news_webview"));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.requestFocus();
		webView.requestFocusFromTouch();
		
		// 设置背景色
		webView.setBackgroundColor(Color.TRANSPARENT); // 设置背景色  
		webView.setDrawingCacheEnabled(false);
		webView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
    }

    // ----------

    @Override
    public void handleBackgroundMessage(Message msg) {
    	// Built before the switch and always sent; for a what other than MSG_LOAD_DATA it goes out
    	// with what 0, which the UI switch ignores.
    	Message message = new Message();
    	switch (msg.what) {
		case MSG_LOAD_DATA:
			sendEmptyUiMessage(MSG_START_LOADING);

	    	TaskInstructionApi task = new TaskInstructionApi();
	    	// Runs on the background thread; a null response is treated by handleUiMessage as a
	    	// failed load.
	    	TaskInstructionApi.TaskInstructionResponse response = task.requestInstruction();
			message.what = MSG_LOAD_DATA_FINISH;
			message.obj = response;

			break;

		default:
			break;
		}
    	sendUiMessage(message);
    }

    @Override
    public void handleUiMessage(Message msg) {
    	switch (msg.what) {
		case MSG_START_LOADING:
			tips.show(1);
			break;
		case MSG_LOAD_DATA_FINISH:
			TaskInstructionApi.TaskInstructionResponse response = (TaskInstructionApi.TaskInstructionResponse)msg.obj;
			// Only a non-null response hides the tips panel; an ok response with empty content
			// leaves the WebView showing whatever it had before.
			if (response == null) {
				tips.show(2);
			} else {
				tips.hide();
				if (response.isOk()) {
					String newsContent = response.getContent();
					if (!TextUtils.isEmpty(newsContent)) {
						webView.loadDataWithBaseURL(null, newsContent, null, "utf-8", null);
					}
				}
			}
			break;

		default:
			break;
		}
	}
}
