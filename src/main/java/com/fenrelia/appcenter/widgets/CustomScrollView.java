/*
 * Turns a ScrollView into a collapsing header: its single child must hold exactly three sections,
 * and the view scrolls only between 0 and the first section's height. dispatchTouchEvent drives
 * the scrolling itself through customScrollTo, because the base class's intercept and touch
 * handling are turned off. Touch listeners attached in initView report, through the shared
 * canScrollParent and canScrollChildView fields, whether a nested list or ScrollView is at its
 * top. A downward drag pulls the header back only while that nested view cannot scroll up, and
 * flings run through an OverScroller stepped in computeScroll.
 */
package com.fenrelia.appcenter.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.OverScroller;
import android.widget.ScrollView;

import com.fenrelia.appcenter.download2.DeviceInfo;

import java.util.ArrayList;

public class CustomScrollView extends ScrollView {

	private final String TAG=CustomScrollView.class.getSimpleName();
	
	private View firstChildView;
	private View secondChildView;
	private View thirdChildView;

	/**
	 * Finger y at the previous move, so each move scrolls by the change since the last one.
	 */
	private int currentY;
	/**
	 * True only from a move until the next up or cancel; scrollTo ignores calls while it is false.
	 */
	private boolean canScrollView;

	float initX = 0;
	float initY = 0;
	float xDiff = 0;
	float yDiff = 0;
	private ArrayList<View> views = new ArrayList();
	/**
	 * Nested scrollable view last touched. childTouchListener sets it, a down clears it, and
	 * computeScroll checks it before scrolling the header back.
	 */
	private View canScrollChildView;
	/**
	 * Whether a downward drag may pull the header back into view; both touch listeners and the
	 * dispatch steps write it.
	 */
	boolean canScrollParent = false;

	private int firstY;
	private int firstX;
	/**
	 * Set on an up that ended a vertical drag of the header, so dispatchTouchEvent turns that up
	 * into a cancel.
	 */
	boolean isReturnCancel = false;

	private OverScroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mOverflingDistance;
	private final static int OVERFLING_DISTANCE = 6;

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initScrollView();
	}

	private void initScrollView() {
		Resources res = getContext().getResources();
		DisplayMetrics metrics = res.getDisplayMetrics();
		float density = metrics.density;
		mScroller = new OverScroller(getContext());
		// 6 dp rounded to pixels; at density 3 this is 18.5, which becomes 18. It is the vertical
		// overscroll limit passed to overScrollBy.
		mOverflingDistance = (int) (OVERFLING_DISTANCE * density + 0.5f);
	}

	/**
	 * Clamps at 0 so the scrollbar does not move above the top during overscroll.
	 */
	protected int computeVerticalScrollOffset() {
		return Math.max(0, super.computeVerticalScrollOffset());
	}

	@SuppressLint("NewApi")
	public void computeScroll() {
		// Steps a running fling. The target y is clamped to 0 through the header height, so a
		// fling never scrolls past the header.
		if (mScroller.computeScrollOffset()) {
			int oldX = getScrollX();
			int oldY = getScrollY();
			int x = mScroller.getCurrX();
			int y = mScroller.getCurrY();
			if(y>firstChildView.getHeight()){
				y=firstChildView.getHeight();
			}
			if(y<0){
				y=0;
			}
			if (oldX != x || oldY != y) {
				final int range = getScrollRange();

				// While the fling moves back toward the top and the touched nested view is not at
				// its own top, this frame is skipped and redrawn, so the header stays hidden until
				// that view has scrolled up.
				if (y < oldY && canScrollChildView != null) {// 说明手指向下滑动，应该先寻找子视图看视图觉得否 允许滑动
					if (canScrollChildView instanceof AbsListView) {
						View view = ((AbsListView) canScrollChildView).getChildAt(0);
						if (view != null) {
							if (((AbsListView) canScrollChildView).getFirstVisiblePosition() != 0 || ((AbsListView) canScrollChildView).getChildAt(0).getTop() < ((AbsListView) canScrollChildView).getListPaddingTop()) {
								postInvalidate();
								return;
							}
						}
					}

					if (canScrollChildView instanceof ScrollView) {
						if (canScrollChildView.getScrollY() > 0) {
							postInvalidate();
							return;
						}
					}
				}

				// The view is moved only on SDK versions above 9; otherwise only the scroll
				// callback and scrollbar update run.
				if (DeviceInfo.getSdkVersion() > 9) {
					overScrollBy(x - oldX, y - oldY, oldX, oldY, 0, range, 0, mOverflingDistance, false);
				}

				onScrollChanged(getScrollX(), getScrollY(), oldX, oldY);
			}

			awakenScrollBars();
			postInvalidate();
		}
	}

	/**
	 * Child height minus the inner height; a 2400-px child in a 1600-px view with no padding gives
	 * 800.
	 */
	private int getScrollRange() {
		int scrollRange = 0;
		if (getChildCount() > 0) {
			View child = getChildAt(0);
			scrollRange = Math.max(0, child.getHeight()
					- (getHeight() - getPaddingBottom() - getPaddingTop()));
		}
		return scrollRange;
	}

	/**
	 * Only this one-argument overload checks that the first child holds exactly three sections.
	 */
	@Override
	public void addView(View child) {
		super.addView(child);
		if (((ViewGroup) getChildAt(0)).getChildCount() != 3) {
			throw new IllegalStateException(
					"the unique direct child of the FirstView can only host  three  direct childs,can't less,can't more");
		}
	}

	private void initView() {
		// Runs once, on the first draw or touch, after the sections exist.
		if (null == firstChildView) {
			ViewGroup viewGroup = (ViewGroup) getChildAt(0);
			firstChildView = viewGroup.getChildAt(0);
			secondChildView = viewGroup.getChildAt(1);
			thirdChildView = viewGroup.getChildAt(2);

			// The third section is sized so that it and the second fill the viewport once the
			// header is hidden: a 1600-px view with a 120-px second section gives 1480.
			ViewGroup.LayoutParams lp = thirdChildView.getLayoutParams();
			lp.height = getHeight() - secondChildView.getHeight();
			thirdChildView.setLayoutParams(lp);

			firstChildView.setOnTouchListener(sectionTouchListener);
			secondChildView.setOnTouchListener(sectionTouchListener);
			thirdChildView.setOnTouchListener(sectionTouchListener);

			// Every ScrollView and AbsListView below this view gets the child listener, so the
			// scroll state of whichever one is touched is reported.
			views.clear();
			getChildViews(this, views);
			for (int i = 0; i < views.size(); i++) {
				views.get(i).setOnTouchListener(childTouchListener);
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		initView();
		super.dispatchDraw(canvas);
	}

	/**
	 * Touches on the sections themselves always allow parent scrolling, and the listener consumes
	 * them.
	 */
	private OnTouchListener sectionTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			canScrollParent = true;
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_UP:
				break;
			case MotionEvent.ACTION_CANCEL:
				break;
			}
			return true;
		}
	};

	/**
	 * Records the nested view being touched. canScrollParent allows parent scrolling only while that
	 * view is at its top. It returns false so the view still handles the event.
	 */
	private OnTouchListener childTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			canScrollChildView = v;
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				if (v instanceof AbsListView) {
					View view = ((AbsListView) v).getChildAt(0);
					if (view != null) {
						if (view.getTop() <= ((AbsListView) v).getListPaddingTop()) {
							canScrollParent = false;
						}
					}
				}

				if (v instanceof ScrollView) {
					if (v.getScrollY() > 0) {
						canScrollParent = false;
					}
				}

				break;
			case MotionEvent.ACTION_MOVE:
				if (v instanceof AbsListView) {
					View view = ((AbsListView) v).getChildAt(0);
					if (view != null) {
						if (view.getTop() < ((AbsListView) v).getListPaddingTop()) {
							canScrollParent = false;
						}else if(((AbsListView) v).getFirstVisiblePosition()==0){
							canScrollParent=true;
						}
					}
				}
				
				if(v instanceof ScrollView){
					if(v.getScrollY()>0){
						canScrollParent=false;
					}else{
						canScrollParent=true;
					}
				}
				
				break;
			case MotionEvent.ACTION_UP:
				canScrollParent = true;
				break;
			case MotionEvent.ACTION_CANCEL:
				break;
			}
			return false;
		}
	};

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_POINTER_DOWN:
				break;
			default:
				break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		}
		return false;
	}

	/**
	 * Returns true when a move scrolled the parent, so dispatchTouchEvent consumes it and children
	 * never see it. On an up, the tracked velocity starts a fling.
	 */
	public boolean customScrollTo(MotionEvent event) {
		if (firstChildView == null) {
			return false;
		}
		final int action = event.getAction();
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			final VelocityTracker velocityTracker = mVelocityTracker;
			velocityTracker.computeCurrentVelocity(1000);
			// The velocity is negated because an upward finger motion gives a negative y velocity
			// but must increase the scroll position.
			int initialVelocity = (int) velocityTracker.getYVelocity(0);
			fling(-initialVelocity);
			break;
		case MotionEvent.ACTION_CANCEL:
			break;
		default:
			break;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			canScrollParent = false;
			currentY = (int) event.getY();
			initX = event.getX();
			initY = event.getY();
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			canScrollView = false;
			break;
		case MotionEvent.ACTION_MOVE:
			canScrollView = true;

			xDiff = event.getX() - initX;
			yDiff = event.getY() - initY;

			// The move is treated as vertical unless x dominates by 5 px or more. For example,
			// xDiff 8 and yDiff 4 count as vertical, since 8 < 9.
			if (Math.abs(xDiff) < Math.abs(yDiff) + 5) {
				// 如果y方向上滑动的超出了x方向五个像素，这里之所以+5就是要确保判断滑动即使是斜着滑，手指y方向运动的大，那么目标也是要加上
				int parentScrollY = getScrollY();
				int y = (int) event.getY();
				// A finger moving down scrolls the parent up by the finger's change. With scrollY
				// 300, currentY 500 and y 540, the target is 260, clamped to 0 through the header
				// height.
				if (canScrollParent && currentY < y && parentScrollY > 0) {// 说明手指向下滑动，应该滑动父视图0，但parentY首先应该经过计算判断
					int targetY = parentScrollY + currentY - y;
					int scrolltoY = targetY > firstChildView.getHeight() ? firstChildView.getHeight()
							: targetY;
					scrolltoY = scrolltoY < 0 ? 0 : scrolltoY;
					scrollTo(0, scrolltoY);
					currentY = y;
					return true;
				} else if (currentY >= y && parentScrollY < firstChildView.getHeight()) {
					// 说明手指向上滑动，父控件应该向内滑动
					int targetY = parentScrollY + currentY - y;
					int scrolltoY = targetY > firstChildView.getHeight() ? firstChildView.getHeight()
							: targetY;
					scrolltoY = scrolltoY < 0 ? 0 : scrolltoY;
					scrollTo(0, scrolltoY);
					currentY = y;
					return true;
				}

				currentY = y;
			}
			break;
		}
		return false;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		//初始化目标，判断
		isInterceptChildrenTouchEvent(ev);
		
		if (customScrollTo(ev)) {
			return true;
		}

		final int action = ev.getAction();
		switch (action) {
		case MotionEvent.ACTION_CANCEL:
			break;
		case MotionEvent.ACTION_UP:
			// An up that ended a header drag reaches children as a cancel, so a drag is not taken
			// as a click.
			if (isReturnCancel) {
				isReturnCancel = false;
				ev.setAction(MotionEvent.ACTION_CANCEL);
			}

			break;
		}
		
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Always returns false and is called only for its effects on the touch state.
	 */
	private boolean isInterceptChildrenTouchEvent(MotionEvent ev) {
		initView();
		if (firstChildView == null) {
			return false;
		}

		final int action = ev.getAction();
		int nowy = 0;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Cleared here and set again by childTouchListener when super dispatches this down to a
			// nested view.
			canScrollChildView = null;
			firstY = (int) ev.getY();
			firstX = (int) ev.getX();
			int startY = (int) ev.getY();
			// The area above the third section's top on screen allows parent scrolling. With a
			// 400-px header, a 120-px second section and scrollY 100, that area ends at 420.
			if (startY < firstChildView.getHeight() + secondChildView.getHeight() - getScrollY()) {
				// 当把拖拽事件的y轴分为两部分，上半部分在headView区域内，下半部在listView内，而这两个距离的所有便是整个父容器的可见高度和
				canScrollParent = true;
			}
			break;
		case MotionEvent.ACTION_UP:
			// The cancel is flagged only when the header is partly scrolled and the gesture moved
			// more than 5 px, more vertically than horizontally. For example, y going from 800 to
			// 760 with x moving 10 qualifies.
			if (getScrollY() > 0 && getScrollY() < firstChildView.getHeight()
					&& (Math.abs(ev.getX() - firstX) < Math.abs(ev.getY() - firstY))
					&& Math.abs(ev.getY() - firstY) > 5) {
				// 如果y方向上滑动的超出了x方向五个像素，这里之所以+5就是要确保判断滑动即使是斜着滑，手指y方向运动的大，那么目标也是要加上
				isReturnCancel = true;
			} else {
				isReturnCancel = false;
			}
			canScrollParent = false;
			break;
		case MotionEvent.ACTION_MOVE:
			nowy = (int) ev.getY();
			if (nowy < firstChildView.getHeight() + secondChildView.getHeight() - getScrollY()) {
				// 当把拖拽事件的y轴分为两部分，上半部分在headView区域内，下半部在listView内，而这两个距离的所有便是整个父容器的可见高度和
				canScrollParent = true;
			}
			break;
		}
		
		return false;
	}
	
	@Override
	public void scrollTo(int x, int y) {
		if (canScrollView) {
			super.scrollTo(x, y);
		}
	}

	/**
	 * Recurses into every ViewGroup, including lists and scroll views already added, and skips
	 * InnerListView.
	 */
	private ArrayList<View> getChildViews(ViewGroup viewGroup, ArrayList<View> views) {
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View view = viewGroup.getChildAt(i);
			if (view instanceof ScrollView
					|| (view instanceof AbsListView && !(view instanceof InnerListView))) {
				views.add(view);
			}

			if (view instanceof ViewGroup) {//容器，继续查找
				getChildViews((ViewGroup) view, views);
			}
		}
		return views;
	}

	public void fling(int velocityY) {
		if (getChildCount() > 0) {
			int height = getHeight() - getPaddingBottom() - getPaddingTop();
			int bottom = getChildAt(0).getHeight();

			// Flings from the current y toward the range 0 through child height minus inner
			// height, with vertical overscroll up to half the inner height.
			mScroller.fling(getScrollX(), getScrollY(), 0, velocityY, 0, 0, 0, Math.max(0, bottom - height), 0, height / 2);

			invalidate();
		}
	}
}
