/*
 * A vertical, centered status panel built in code from a spinner, a text and a refresh button,
 * plus an optional custom view added last. show makes the panel visible and picks which children
 * appear for the state; hide takes the whole panel out of layout.
 */
package com.fenrelia.appcenter.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载提示：show(1) 加载中，show(2) 加载失败及刷新按钮，show(3) 暂无数据（或 setCustomView 给的视图）
 */
public class TipsLayout extends LinearLayout {

    private final ProgressBar mProgressBar;
    private final TextView mTipsText;
    private final Button mRefreshBtn;
    private View mCustomView;

    public TipsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        mProgressBar = new ProgressBar(context);
        mTipsText = new TextView(context);
        mRefreshBtn = new Button(context);
        mRefreshBtn.setText("刷新");
        addView(mProgressBar, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(mTipsText, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(mRefreshBtn, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    public void setOnRefreshButtonClickListener(OnClickListener listener) {
        mRefreshBtn.setOnClickListener(listener);
    }

    /**
     * The view shown in place of the no-data text; a later one replaces it.
     */
    public void setCustomView(View view) {
        if (mCustomView != null) {
            removeView(mCustomView);
        }
        mCustomView = view;
        // Added after the button, so it appears last in the column.
        addView(view);
    }

    public void show(int type) {
        // The custom view replaces the text only for type 3. For example, show(0) hides the
        // spinner and button and shows the no-data text, with the custom view hidden.
        boolean custom = type == 3 && mCustomView != null;
        mProgressBar.setVisibility(type == 1 ? VISIBLE : GONE);
        mRefreshBtn.setVisibility(type == 2 ? VISIBLE : GONE);
        mTipsText.setVisibility(custom ? GONE : VISIBLE);
        mTipsText.setText(type == 1 ? "正在加载，请稍候" : type == 2 ? "加载失败，请检查网络后刷新" : "暂无数据");
        if (mCustomView != null) {
            mCustomView.setVisibility(custom ? VISIBLE : GONE);
        }
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
