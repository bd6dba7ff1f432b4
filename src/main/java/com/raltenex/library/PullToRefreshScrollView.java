package com.raltenex.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView (holding the one child its layout gives it) that asks its listener for a refresh
 * when the user, already at the bottom, drags further up past a short distance and lets go
 * (PULL_FROM_END). Content shorter than the view is at its bottom at once.
 */
public class PullToRefreshScrollView extends ScrollView implements PullToRefreshBase<ScrollView> {

	private static final int PULL_THRESHOLD_DP = 40;

	private Mode mMode;
	private OnRefreshListener<ScrollView> mListener;
	private final int mThreshold;
	private boolean mPulling = false;
	private float mEndAnchor = Float.NaN;

	public PullToRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mThreshold = (int) (PULL_THRESHOLD_DP * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	@Override
	public void setMode(Mode mode) {
		mMode = mode;
	}

	@Override
	public void setOnRefreshListener(OnRefreshListener<ScrollView> listener) {
		mListener = listener;
	}

	/** Refreshes start only from the end, so the header is never shown. */
	@Override
	public boolean isHeaderShown() {
		return false;
	}

	@Override
	public void onRefreshComplete() {
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mMode != Mode.PULL_FROM_END) {
			return super.dispatchTouchEvent(ev);
		}
		int action = ev.getActionMasked();
		float y = ev.getY();
		if (mPulling) {
			// the gesture is a pull: the content below does not see it any more
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				mPulling = false;
				mEndAnchor = Float.NaN;
				if (action == MotionEvent.ACTION_UP && mListener != null) {
					mListener.onRefresh(this);
				}
			}
			return true;
		}
		boolean handled = super.dispatchTouchEvent(ev);
		boolean atEnd = !canScrollVertically(1);
		if (action == MotionEvent.ACTION_DOWN) {
			mEndAnchor = atEnd ? y : Float.NaN;
			// keep the rest of the gesture even when nothing below wants it
			return true;
		} else if (action == MotionEvent.ACTION_MOVE) {
			if (!atEnd) {
				mEndAnchor = Float.NaN;
			} else if (Float.isNaN(mEndAnchor)) {
				mEndAnchor = y;
			} else if (mEndAnchor - y > mThreshold) {
				mPulling = true;
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
			}
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mEndAnchor = Float.NaN;
		}
		return handled;
	}
}
