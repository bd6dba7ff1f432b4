package com.raltenex.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView (holding the one child its layout gives it) that asks its listener for a refresh
 * when the user, already at the bottom, drags further up and lets go (PULL_FROM_END), or, already
 * at the top, drags further down and lets go (PULL_FROM_START). Content shorter than the view is
 * at both ends at once. The pull must go past a short distance; while it lasts the content follows
 * the finger a little.
 */
public class PullToRefreshScrollView extends ScrollView implements PullToRefreshBase<ScrollView> {

	private static final int PULL_THRESHOLD_DP = 40;
	private static final float MAX_SHIFT_DP = 80f;

	private Mode mMode = Mode.PULL_FROM_START;
	private OnRefreshListener<ScrollView> mListener;
	private boolean mRefreshing = false;
	private boolean mHeaderShown = false;

	private final int mThreshold;
	private final float mMaxShift;
	private boolean mTracking = false;
	private boolean mPulling = false;
	private float mStartAnchor = Float.NaN;
	private float mEndAnchor = Float.NaN;

	public PullToRefreshScrollView(Context context) {
		this(context, null);
	}

	public PullToRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		mThreshold = (int) (PULL_THRESHOLD_DP * density + 0.5f);
		mMaxShift = MAX_SHIFT_DP * density;
	}

	@Override
	public void setMode(Mode mode) {
		mMode = mode == null ? Mode.DISABLED : mode;
	}

	@Override
	public void setOnRefreshListener(OnRefreshListener<ScrollView> listener) {
		mListener = listener;
	}

	@Override
	public boolean isHeaderShown() {
		return mRefreshing && mHeaderShown;
	}

	@Override
	public void onRefreshComplete() {
		mRefreshing = false;
		mHeaderShown = false;
		shiftContent(0);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mMode == Mode.DISABLED) {
			return super.dispatchTouchEvent(ev);
		}
		int action = ev.getActionMasked();
		if (mPulling) {
			// the gesture is a pull: the content below does not see it any more
			float y = ev.getY();
			if (action == MotionEvent.ACTION_MOVE) {
				followFinger(y);
			} else if (action == MotionEvent.ACTION_UP) {
				finishPull(y);
			} else if (action == MotionEvent.ACTION_CANCEL) {
				resetPull();
			}
			return true;
		}
		boolean handled = super.dispatchTouchEvent(ev);
		float y = ev.getY();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				mTracking = true;
				mPulling = false;
				mStartAnchor = atStart() ? y : Float.NaN;
				mEndAnchor = atEnd() ? y : Float.NaN;
				// keep the rest of the gesture even when nothing below wants it
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!mTracking) {
					break;
				}
				if (atEnd()) {
					if (Float.isNaN(mEndAnchor)) {
						mEndAnchor = y;
					}
				} else {
					mEndAnchor = Float.NaN;
				}
				if (atStart()) {
					if (Float.isNaN(mStartAnchor)) {
						mStartAnchor = y;
					}
				} else {
					mStartAnchor = Float.NaN;
				}
				if (endPull(y) > mThreshold || startPull(y) > mThreshold) {
					mPulling = true;
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(cancel);
					cancel.recycle();
					followFinger(y);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (mTracking) {
					finishPull(y);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				resetPull();
				break;
			default:
				break;
		}
		return handled;
	}

	// how far the finger went up past the bottom edge (0 when not allowed)
	private float endPull(float y) {
		if (!mMode.allowsEnd() || Float.isNaN(mEndAnchor)) {
			return 0;
		}
		return mEndAnchor - y;
	}

	// how far the finger went down past the top edge (0 when not allowed)
	private float startPull(float y) {
		if (!mMode.allowsStart() || Float.isNaN(mStartAnchor)) {
			return 0;
		}
		return y - mStartAnchor;
	}

	private void followFinger(float y) {
		float up = endPull(y);
		float down = startPull(y);
		if (up >= down && up > 0) {
			shiftContent(-Math.min(up / 2, mMaxShift));
		} else if (down > 0) {
			shiftContent(Math.min(down / 2, mMaxShift));
		} else {
			shiftContent(0);
		}
	}

	private void finishPull(float y) {
		float up = endPull(y);
		float down = startPull(y);
		resetPull();
		if (up > mThreshold && up >= down) {
			startRefresh(false);
		} else if (down > mThreshold) {
			startRefresh(true);
		}
	}

	private void resetPull() {
		mTracking = false;
		mPulling = false;
		mStartAnchor = Float.NaN;
		mEndAnchor = Float.NaN;
		shiftContent(0);
	}

	private void startRefresh(boolean fromStart) {
		mRefreshing = true;
		mHeaderShown = fromStart;
		if (mListener != null) {
			mListener.onRefresh(this);
		}
	}

	private void shiftContent(float dy) {
		if (getChildCount() > 0) {
			View child = getChildAt(0);
			child.setTranslationY(dy);
		}
	}

	private boolean atStart() {
		return !canScrollVertically(-1);
	}

	private boolean atEnd() {
		return !canScrollVertically(1);
	}
}
