// Stand-in for the pull-to-refresh library in the changed copy the code was written against (the
// served com.github.chrisbanes.pulltorefresh:library lacks these members). A view under a header:
// pulled down from the top past a threshold and let go, the header shows the refreshing label and
// the listener's onRefresh is called; onRefreshComplete hides the header again.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * onInterceptTouchEvent records the down position only while the wrapped view is scrolled to its
 * top and claims later downward moves; onTouchEvent then switches the header label at THRESHOLD
 * pixels and, on release past it, starts a refresh that blocks further pulls until
 * onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener {
		void onRefresh();
	}

	static final float THRESHOLD = 100;

	protected LoadingLayout mHeaderLayout;
	protected LoadingLayout mFooterLayout;
	private T mRefreshableView;
	private OnRefreshListener mOnRefreshListener;
	private boolean mPullToRefreshEnabled = true;
	private boolean mRefreshing;
	private float mStartY = -1;

	public PullToRefreshBase(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		mHeaderLayout = new LoadingLayout(context);
		mFooterLayout = new LoadingLayout(context);
		mRefreshableView = createRefreshableView(context);
		addView(mHeaderLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		addView(mFooterLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	protected abstract T createRefreshableView(Context context);

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	public final void setPullToRefreshEnabled(boolean enabled) {
		mPullToRefreshEnabled = enabled;
	}

	public final void onRefreshComplete() {
		mRefreshing = false;
		mHeaderLayout.setVisibility(GONE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!mPullToRefreshEnabled || mRefreshing)
			return false;
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			mStartY = mRefreshableView.getScrollY() == 0 ? event.getY() : -1;
		return event.getAction() == MotionEvent.ACTION_MOVE && mStartY >= 0 && event.getY() > mStartY;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mPullToRefreshEnabled || mRefreshing || mStartY < 0)
			return false;
		float pulled = event.getY() - mStartY;
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			mHeaderLayout.setVisibility(pulled > 0 ? VISIBLE : GONE);
			mHeaderLayout.setText(pulled > THRESHOLD ? mHeaderLayout.mReleaseLabel : mHeaderLayout.mPullLabel);
			return true;
		case MotionEvent.ACTION_UP:
			mStartY = -1;
			if (pulled > THRESHOLD) {
				mRefreshing = true;
				mHeaderLayout.setText(mHeaderLayout.mRefreshingLabel);
				if (mOnRefreshListener != null)
					mOnRefreshListener.onRefresh();
			} else {
				mHeaderLayout.setVisibility(GONE);
			}
			return true;
		}
		return true;
	}
}
