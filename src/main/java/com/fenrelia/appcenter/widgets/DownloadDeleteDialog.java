/*
 * Inflates a dialog body with a message line, a checkbox and a label beside it. Tapping the label
 * toggles the box, and callers set the message and read or set the box through the public methods.
 */
package com.fenrelia.appcenter.widgets;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fenrelia.appcenter.download2.ResourceUtil;

public class DownloadDeleteDialog extends AbsDialog {

	private CheckBox mCheckBtn;
	private TextView mMessage;
	private TextView mCheckText;

	public DownloadDeleteDialog(Activity activity) {
		super(activity);
	}

	/**
	 * Sets the box right after the base constructor returns, so mCheckBtn must already be assigned
	 * by createContentView at that point or this line throws.
	 */
	public DownloadDeleteDialog(Activity activity, boolean isChecked) {
		super(activity);
		mCheckBtn.setChecked(isChecked);
	}

	@Override
	protected View createContentView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(ResourceUtil.getLayoutId(getContext(),"ac_dialog_download_delete"), null);

		mMessage = (TextView) contentView.findViewById(ResourceUtil.getId(getContext(),"message"));
		mCheckBtn = (CheckBox) contentView.findViewById(ResourceUtil.getId(getContext(),"check_btn"));
		mCheckText = (TextView) contentView.findViewById(ResourceUtil.getId(getContext(),"check_text"));
		// Makes the label act as part of the checkbox, so tapping either one flips the same state.
		mCheckText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCheckBtn.toggle();
			}
		});
		return contentView;
	}

	public void setMessage(String msg) {
		mMessage.setText(msg);
	}

	public boolean isChecked() {
		return mCheckBtn.isChecked();
	}

	public void setCheck(boolean isChecked) {
		mCheckBtn.setChecked(isChecked);
	}
}
