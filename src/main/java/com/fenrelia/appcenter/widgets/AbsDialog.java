/*
 * Builds a centered dialog from a shared layout with a title, OK and Cancel buttons, a divider and
 * a close image, and places the view returned by the subclass's createContentView between the
 * title bar and the bottom bar. The constructor calls createContentView, so a subclass builds its
 * view before its own constructor body and field initializers have run. Button clicks reach an
 * optional OnDialogButtonClickListener, and then the dialog dismisses itself. Callers can pass
 * data in through a Bundle.
 */
package com.fenrelia.appcenter.widgets;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrelia.appcenter.download2.ResourceUtil;

public abstract class AbsDialog extends BaseDialog implements View.OnClickListener
{
    /**
     * Callbacks for the two footer buttons; each runs before the dialog dismisses itself, and the
     * close image calls neither.
     */
    public interface OnDialogButtonClickListener
    {
        void onOkBtnClick();

        void onCancelBtnClick();
    }

    private TextView mTitle;
    private Button mBtnOK;
    private Button mBtnCancel;
    private View mBtnDivider;
    private ImageView mCloseImg;

    protected Bundle mData;
    private View mContentView;

    private Activity mActivity;
    private OnDialogButtonClickListener mOnDialogButtonClickListener;
    /**
     * Window attributes fetched in the constructor and kept so setWindowSize can change the width
     * and height later.
     */
    private WindowManager.LayoutParams lp;

    public AbsDialog(Activity context)
    {
        super(context, ResourceUtil.getStyleId(context, "ac_KYTheme_Widget_Dialog"));
        mActivity = context;

        // Every view is found by resource name through ResourceUtil, so these names must match the
        // ids in the layout.
        RelativeLayout container = (RelativeLayout) context.getLayoutInflater().inflate(ResourceUtil.getLayoutId(context, "ac_common_dialog"), null);
        mTitle = (TextView) container.findViewById(ResourceUtil.getId(context, "common_dialog_title_text"));

        mBtnOK = (Button) container.findViewById(ResourceUtil.getId(context, "common_dialog_btn_ok"));
        mBtnCancel = (Button) container.findViewById(ResourceUtil.getId(context, "common_dialog_btn_cancel"));
        mBtnDivider = container.findViewById(ResourceUtil.getId(context, "common_dialog_btn_divider"));
        mCloseImg = (ImageView) container.findViewById(ResourceUtil.getId(context, "ac_common_dialog_close_img"));

        mBtnOK.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
        mCloseImg.setOnClickListener(this);

        // The content fills the width and sits between the title bar and the bottom bar.
        final RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.BELOW, ResourceUtil.getId(context, "common_diaog_title_bar"));
        rlp.addRule(RelativeLayout.ABOVE, ResourceUtil.getId(context, "common_dialog_bottom_bar"));

        // Subclass hook, called while this constructor is still running.
        mContentView = createContentView();
        container.addView(mContentView, rlp);

        this.setContentView(container);
        Window dialogWindow = this.getWindow();
        lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);

        int screenWidth = dm.widthPixels;
        // The default size is 90% of the screen width, with a height of 0.76 times that width; a
        // 1080-px-wide screen gives 972 by 738 after truncation.
        lp.width = 9 * screenWidth / 10; // 宽度
        lp.height = (int) (lp.width * 0.76);
        dialogWindow.setAttributes(lp);
    }

    /**
     * 窗口宽度，高度占屏幕的百分比
     *
     * @param percentW
     * @param percentH
     */
    public void setWindowSize(double percentW, double percentH)
    {
        // The percentages are fractions of the whole display. For example, 0.8 and 0.5 on a 1080
        // by 1920 display give 864 by 960, and the casts truncate.
        lp.width = (int) (mActivity.getWindowManager().getDefaultDisplay().getWidth() * percentW); // 宽度
        lp.height = (int) (mActivity.getWindowManager().getDefaultDisplay().getHeight() * percentH);
        this.getWindow().setAttributes(lp);
    }

    protected abstract View createContentView();

    public Activity getActivity()
    {
        return mActivity;
    }

    public View getContentView()
    {
        return mContentView;
    }

    /**
     * Returns an inflater taken from the dialog's own context.
     */
    public LayoutInflater getLayoutInflater()
    {
        return (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setData(Bundle data)
    {
        mData = data;
    }

    public Bundle getData()
    {
        return mData;
    }

    public void setOnDialogButtonClickListener(OnDialogButtonClickListener listener)
    {
        mOnDialogButtonClickListener = listener;
    }

    public void setTitle(String title)
    {
        mTitle.setText(title);
    }

    public void setTitleGravity(int gravity)
    {
        mTitle.setGravity(gravity);
    }

    public void setOkBtnText(String text)
    {
        mBtnOK.setText(text);
    }

    public void setCancelBtnText(String text)
    {
        mBtnCancel.setText(text);
    }

    /**
     * Both visibility setters drive the same divider, so whichever was called last decides whether
     * it shows.
     */
    public void setOkBtnVisible(boolean visible)
    {
        mBtnOK.setVisibility(visible ? View.VISIBLE : View.GONE);
        mBtnDivider.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setCancelBtnVisible(boolean visible)
    {
        mBtnCancel.setVisibility(visible ? View.VISIBLE : View.GONE);
        mBtnDivider.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setCloseImgVisibility(boolean visible)
    {
        mCloseImg.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        // Ids are resolved by name on each click and compared with the clicked view. OK and Cancel
        // notify the listener, if one is set, before dismissing, while the close image only
        // dismisses.
        if (id == ResourceUtil.getId(mActivity, "common_dialog_btn_ok"))
        {
            if (mOnDialogButtonClickListener != null)
            {
                mOnDialogButtonClickListener.onOkBtnClick();
            }
            dismiss();
        }
        else if (id == ResourceUtil.getId(mActivity, "common_dialog_btn_cancel"))
        {
            if (mOnDialogButtonClickListener != null)
            {
                mOnDialogButtonClickListener.onCancelBtnClick();
            }
            dismiss();
        }
        else if (id == ResourceUtil.getId(mActivity, "ac_common_dialog_close_img"))
        {
            dismiss();
        }
    }

    public void show()
    {
        // Showing is skipped when there is no activity or it is finishing, so a late call does
        // nothing.
        if (null != this.getActivity() && !this.getActivity().isFinishing())
        {
            super.show();
        }
    }
}
