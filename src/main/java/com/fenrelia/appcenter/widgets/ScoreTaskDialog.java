/*
 * An AbsDialog subclass whose content is one centered TextView built in createContentView;
 * setMessage writes into it.
 */
package com.fenrelia.appcenter.widgets;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * 积分任务提示框：标题、一段说明和按钮
 */
public class ScoreTaskDialog extends AbsDialog {

    /**
     * Assigned in createContentView, which AbsDialog's constructor runs, so it has no initializer
     * that would clear it afterwards.
     */
    private TextView mMessage;

    public ScoreTaskDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected View createContentView() {
        mMessage = new TextView(getContext());
        mMessage.setGravity(Gravity.CENTER);
        return mMessage;
    }

    /**
     * Safe to call from construction on, since the view exists once AbsDialog's constructor has
     * run.
     */
    public void setMessage(String msg) {
        mMessage.setText(msg);
    }
}
