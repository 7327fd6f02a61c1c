/*
 * Brings download-service callbacks to the activity's own thread. A listener is registered with
 * DownloadServiceUtil in onCreate and removed in onDestroy. Each progress or error callback is
 * packed into a Message (what is the kind, obj is the file, arg1 is the code) and sent to a
 * Handler, which calls the abstract onProgressChanged or onError that subclasses implement.
 * Progress callbacks also call onProgressChangedInternal before posting.
 */
package com.fenrelia.appcenter.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.kugou.download.DownloadFile;
import com.kugou.download.IProgressListener;
import com.kugou.download.manager.ParamsWrapper;
import com.fenrelia.appcenter.download2.DownloadHelper;
import com.fenrelia.framework.download.DownloadServiceUtil;

public abstract class AbsDownloadActivity extends BaseAppCenterWorkerFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DownloadServiceUtil.addListener(mProgressListener);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		DownloadServiceUtil.removeListener(mProgressListener);
	}
	
	protected abstract void onProgressChanged(DownloadFile downloadFile, final int what);

	protected abstract void onError(DownloadFile downloadFile, int errorId);

	private IProgressListener mProgressListener = new IProgressListener() {
		// onProgressChangedInternal runs synchronously on whatever thread invoked the listener,
		// before the message is queued, so an override cannot assume it runs on the handler's
		// thread.
		public void onProgressChanged(DownloadFile dl, final int what) {
			onProgressChangedInternal(dl, what);
			
			Message msg = mProgressHandler.obtainMessage();
			msg.what = MSG_PROGRESS_CHANGED;
			msg.obj = dl;
			msg.arg1 = what;
			mProgressHandler.sendMessage(msg);
		}
		
		public void onError(DownloadFile dl, int err) {
			Message msg = mProgressHandler.obtainMessage();
			msg.what = MSG_ERROR;
			msg.obj = dl;
			msg.arg1 = err;
			mProgressHandler.sendMessage(msg);
		}
		
	};

	private static final int MSG_PROGRESS_CHANGED = 1;
	private static final int MSG_ERROR = 2;
	
	/**
	 * Created with no Looper argument, so it is bound to the looper of the thread that constructs
	 * the activity, and the subclass hooks run there.
	 */
	private Handler mProgressHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.obj == null || !(msg.obj instanceof DownloadFile)){
				return;
			}
			DownloadFile df = (DownloadFile)msg.obj;
			
			switch(msg.what){
				case MSG_PROGRESS_CHANGED:
					onProgressChanged(df, msg.arg1);
					break;
					
				case MSG_ERROR:
					onError(df, msg.arg1);
					break;
					
				default:
					break;
			}
		}
		
	};

	protected void onProgressChangedInternal(DownloadFile downloadFile, int what) {
	}

	public void download(ParamsWrapper iGameDownloadWrapper) {
		DownloadHelper.startDownload(iGameDownloadWrapper, null);
	}

	public void stopDownload(String downloadKey) {
		DownloadHelper.cancelDownload(downloadKey);
	}
	
}
