/*
 * A ScrollView that measures its single child at full height and calls scrollToBottom whenever a
 * scroll leaves the child's bottom in view. After init it adds pull-to-refresh, driven by touch
 * events seen in dispatchTouchEvent before normal scrolling. A gesture that starts at the top and
 * moves down shows the header, and a release past the threshold calls scrollToTopRefresh.
 * mRefreshing then blocks new pulls until finishRefreshing clears it and hides the header.
 */
package com.fenrelia.appcenter.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 监听滚动的 ScrollView：滚到底部时通知 scrollToBottom，在顶部下拉松开后通知 scrollToTopRefresh
 * <p>Its child is measured to its full height, so a grid inside it shows every row rather than
 * the one row a grid measures inside a plain ScrollView.
 */
public class ScrollListenerView extends ScrollView {

    public interface IScrollListener {
        void scrollToBottom();

        void scrollToTopRefresh();
    }

    /**
     * How far, in dp, the finger pulls down at the top before releasing refreshes.
     */
    private static final int REFRESH_PULL_DP = 60;

    private IScrollListener mScrollListener;
    private TextView mRefreshHeader;
    private boolean mRefreshing;
    /**
     * The Y of the ACTION_DOWN that began the gesture; pulls are measured from it.
     */
    private float mDownY;
    /**
     * True only for a gesture that began with the view scrolled to the top.
     */
    private boolean mPulling;

    public ScrollListenerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIScrollListener(IScrollListener listener) {
        mScrollListener = listener;
    }

    /**
     * Puts the pull-to-refresh header, hidden, at the top of the child layout.
     */
    public void init() {
        // Repeat calls do nothing. The child must already be a ViewGroup, so call this after the
        // layout is inflated.
        if (mRefreshHeader == null) {
            mRefreshHeader = new TextView(getContext());
            mRefreshHeader.setGravity(Gravity.CENTER);
            mRefreshHeader.setVisibility(View.GONE);
            ((ViewGroup) getChildAt(0)).addView(mRefreshHeader, 0, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(REFRESH_PULL_DP)));
        }
    }

    /**
     * Hides the header once a refresh is done; may be called from any thread.
     */
    public void finishRefreshing() {
        post(new Runnable() {
            @Override
            public void run() {
                mRefreshing = false;
                if (mRefreshHeader != null) {
                    mRefreshHeader.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
                                           int parentHeightMeasureSpec, int heightUsed) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        int widthSpec = getChildMeasureSpec(parentWidthMeasureSpec, getPaddingLeft() + getPaddingRight()
                + lp.leftMargin + lp.rightMargin + widthUsed, lp.width);
        // Integer.MAX_VALUE >> 2 is the largest size that a MeasureSpec's size bits hold, so
        // AT_MOST lets the child take its whole content height. The width is worked out as usual
        // from padding and margins.
        child.measure(widthSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        View child = getChildAt(0);
        // For example, a 2000 px child in an 800 px view reaches the bottom at t = 1200. The call
        // repeats on every scroll change while the view stays there.
        if (mScrollListener != null && child != null && t + getHeight() >= child.getHeight()) {
            mScrollListener.scrollToBottom();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mRefreshHeader != null && !mRefreshing) {
            // Computed before the switch; on ACTION_DOWN it uses the previous gesture's start and
            // is not read.
            float pulled = ev.getY() - mDownY;
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mDownY = ev.getY();
                    mPulling = getScrollY() == 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mPulling && pulled > 0) {
                        mRefreshHeader.setVisibility(View.VISIBLE);
                        mRefreshHeader.setText(pulled >= dp(REFRESH_PULL_DP) ? "松开刷新" : "下拉刷新");
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // At density 2 the threshold is 120 px: releasing after 130 px refreshes,
                    // while releasing after 100 px only hides the header. A cancelled gesture
                    // counts as a release.
                    if (mPulling && pulled >= dp(REFRESH_PULL_DP) && mScrollListener != null) {
                        mRefreshing = true;
                        mRefreshHeader.setText("正在刷新…");
                        mScrollListener.scrollToTopRefresh();
                    } else {
                        mRefreshHeader.setVisibility(View.GONE);
                    }
                    mPulling = false;
                    break;
                default:
                    break;
            }
        }
        // Always passed on, so pulling does not stop normal scrolling.
        return super.dispatchTouchEvent(ev);
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: 60 dp at density 1.5 gives 90 px.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
