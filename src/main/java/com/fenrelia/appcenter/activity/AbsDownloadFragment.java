/*
 * Gives a BaseWorkerFragment the same download-event bridge as the activity variant. A listener is
 * registered with DownloadServiceUtil in onCreate and removed in onDestroy. Each callback is
 * turned into a Message (what is the kind, obj is the file, arg1 is the code) and dispatched by a
 * Handler to the abstract onProgressChanged or onError. Unlike the activity variant, no hook runs
 * on the callback's own thread.
 */
package com.fenrelia.appcenter.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.kugou.download.DownloadFile;
import com.kugou.download.IProgressListener;
import com.kugou.download.manager.ParamsWrapper;
import com.fenrelia.appcenter.download2.DownloadHelper;
import com.fenrelia.framework.common.base.BaseWorkerFragment;
import com.fenrelia.framework.download.DownloadServiceUtil;

public abstract class AbsDownloadFragment extends BaseWorkerFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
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
		public void onProgressChanged(DownloadFile dl, final int what) {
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
	 * Created without a Looper argument, so it is bound to the looper of the thread that
	 * constructs the fragment, and the subclass hooks run on that thread.
	 */
	private Handler mProgressHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Messages without a DownloadFile payload are dropped, so the subclass hooks never
			// receive a null file.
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

	public void download(ParamsWrapper iGameDownloadWrapper) {
		DownloadHelper.startDownload(iGameDownloadWrapper, null);
	}

	public void stopDownload(String downloadKey) {
		DownloadHelper.cancelDownload(downloadKey);
	}

}
