package com.raltenex.library.module;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Children laid side by side as pages, each as wide as this view. A horizontal drag or fling
 * moves one page; the listener hears of every page change. mDefaultScreen is the page shown
 * first (set it before the first layout).
 */
public class ScrollLayout extends ViewGroup {

	/** Told the index of the page that is now shown. */
	public interface OnViewChangeListener {
		void OnViewChange(int viewIndex);
	}

	private static final int SNAP_VELOCITY = 600;
	private static final int SNAP_DURATION = 300;

	/** The page shown when the view is first laid out. */
	public int mDefaultScreen = 0;

	private int mCurScreen = 0;
	private int mAppliedDefault = -1;
	private final Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private final int mTouchSlop;
	private final int mMinFling;

	private float mDownX;
	private float mDownY;
	private float mLastX;
	private boolean mDragging = false;
	private int mDragStartScreen = 0;
	private OnViewChangeListener mListener;

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		ViewConfiguration vc = ViewConfiguration.get(context);
		mTouchSlop = vc.getScaledTouchSlop();
		mMinFling = Math.max(SNAP_VELOCITY, vc.getScaledMinimumFlingVelocity());
	}

	public void SetOnViewChangeListener(OnViewChangeListener listener) {
		mListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int maxHeight = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int childHeightSpec;
			if (heightMode == MeasureSpec.UNSPECIFIED) {
				childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			} else {
				LayoutParams lp = child.getLayoutParams();
				if (lp != null && lp.height >= 0) {
					childHeightSpec = MeasureSpec.makeMeasureSpec(Math.min(lp.height, height),
							MeasureSpec.EXACTLY);
				} else if (lp != null && lp.height == LayoutParams.WRAP_CONTENT) {
					childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
				} else {
					childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
				}
			}
			child.measure(childWidthSpec, childHeightSpec);
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		if (heightMode != MeasureSpec.EXACTLY) {
			height = heightMode == MeasureSpec.AT_MOST ? Math.min(maxHeight, height) : maxHeight;
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int left = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			child.layout(left, 0, left + width, child.getMeasuredHeight());
			left += width;
		}
		boolean reset = changed;
		if (mAppliedDefault != mDefaultScreen) {
			mAppliedDefault = mDefaultScreen;
			mCurScreen = clamp(mDefaultScreen);
			reset = true;
		} else {
			mCurScreen = clamp(mCurScreen);
		}
		if (mDragging) {
			return;
		}
		if (reset) {
			// a new size or a new first page: jump straight to the page
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			scrollTo(mCurScreen * width, 0);
		} else if (mScroller.isFinished()) {
			scrollTo(mCurScreen * width, 0);
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startTouch(ev);
				return false;
			case MotionEvent.ACTION_MOVE:
				if (!mDragging) {
					float dx = Math.abs(ev.getX() - mDownX);
					float dy = Math.abs(ev.getY() - mDownY);
					if (dx > mTouchSlop && dx > dy) {
						mDragging = true;
						if (!mScroller.isFinished()) {
							mScroller.abortAnimation();
						}
						mLastX = ev.getX();
						if (getParent() != null) {
							getParent().requestDisallowInterceptTouchEvent(true);
						}
					}
				}
				return mDragging;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mDragging = false;
				break;
			default:
				break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (getChildCount() == 0) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (!mScroller.isFinished()) {
					mScroller.abortAnimation();
				}
				startTouch(ev);
				mVelocityTracker.clear();
				mVelocityTracker.addMovement(ev);
				return true;
			case MotionEvent.ACTION_MOVE: {
				float x = ev.getX();
				if (!mDragging && Math.abs(x - mDownX) > mTouchSlop) {
					mDragging = true;
					if (!mScroller.isFinished()) {
						mScroller.abortAnimation();
					}
					mLastX = x;
				}
				if (mDragging) {
					int delta = (int) (mLastX - x);
					mLastX = x;
					int max = Math.max(0, (getChildCount() - 1) * getWidth());
					int target = Math.max(0, Math.min(max, getScrollX() + delta));
					scrollTo(target, 0);
				}
				return true;
			}
			case MotionEvent.ACTION_UP: {
				float totalDx = ev.getX() - mDownX;
				mVelocityTracker.computeCurrentVelocity(1000);
				float vx = mVelocityTracker.getXVelocity();
				boolean moved = mDragging || Math.abs(totalDx) > mTouchSlop;
				mDragging = false;
				recycleTracker();
				int width = getWidth();
				int target = mDragStartScreen;
				if (moved) {
					boolean toNext = (vx < -mMinFling) || (Math.abs(vx) < mMinFling
							&& totalDx < -Math.max(mTouchSlop, width / 4));
					boolean toPrev = (vx > mMinFling) || (Math.abs(vx) < mMinFling
							&& totalDx > Math.max(mTouchSlop, width / 4));
					if (toNext) {
						target = mDragStartScreen + 1;
					} else if (toPrev) {
						target = mDragStartScreen - 1;
					}
				}
				snapToScreen(target);
				return true;
			}
			case MotionEvent.ACTION_CANCEL:
				mDragging = false;
				recycleTracker();
				snapToScreen(mDragStartScreen);
				return true;
			default:
				return true;
		}
	}

	private void startTouch(MotionEvent ev) {
		mDownX = ev.getX();
		mDownY = ev.getY();
		mLastX = mDownX;
		mDragging = false;
		mDragStartScreen = mCurScreen;
	}

	private void recycleTracker() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	private int clamp(int screen) {
		int count = getChildCount();
		if (count == 0) {
			return 0;
		}
		return Math.max(0, Math.min(screen, count - 1));
	}

	// moves (animated) to a page; the listener hears at once when the page changes
	private void snapToScreen(int whichScreen) {
		whichScreen = clamp(whichScreen);
		int dest = whichScreen * getWidth();
		int delta = dest - getScrollX();
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
		}
		if (delta != 0) {
			mScroller.startScroll(getScrollX(), 0, delta, 0, SNAP_DURATION);
			invalidate();
		}
		boolean changed = whichScreen != mCurScreen;
		mCurScreen = whichScreen;
		if (changed && mListener != null) {
			mListener.OnViewChange(mCurScreen);
		}
	}
}
