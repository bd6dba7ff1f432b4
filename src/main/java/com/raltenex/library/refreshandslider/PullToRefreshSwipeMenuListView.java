/*
 * Wraps the caller's adapter in MenuAdapter so every row becomes a SwipeRow: the adapter's view
 * plus a hidden strip of menu buttons. dispatchTouchEvent sees each gesture before the ListView
 * does. Once a drag is clearly sideways it takes the gesture over, and on release it opens or
 * closes that row's menu through showMenu. The one open row is kept as an adapter position in
 * MenuAdapter.openPosition. getView applies it to rows as they are built or recycled, and showMenu
 * applies it to rows already on screen.
 */
package com.raltenex.library.refreshandslider;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import java.util.List;

/**
 * A list whose rows each carry a menu (built by the SwipeMenuCreator) that a horizontal swipe on
 * the row reveals; a tap on a menu item reports the row's adapter position (0 for the adapter's
 * first item), the menu and the item's index. The list keeps one header of its own (the
 * pull-to-refresh header, empty while pulling is off), so list positions given to an
 * OnItemClickListener are one more than adapter positions.
 */
public class PullToRefreshSwipeMenuListView extends ListView {

	/** Told of a tap on a menu item. */
	public interface OnMenuItemClickListener {
		/**
		 * @param position the row's adapter position
		 * @param menu     the row's menu
		 * @param index    the item's index in the menu
		 */
		void onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	/**
	 * Called once for each newly built row; while it is null, canSwipe refuses every row.
	 */
	private SwipeMenuCreator mMenuCreator;
	private OnMenuItemClickListener mMenuItemClickListener;
	private MenuAdapter mMenuAdapter;

	/**
	 * Distance in pixels a finger may move before the gesture counts as a drag, taken from the
	 * platform's ViewConfiguration.
	 */
	private final int mTouchSlop;
	private float mDownX;
	private float mDownY;
	/**
	 * List position (headers included) of the row under the ACTION_DOWN point; INVALID_POSITION
	 * when there is none.
	 */
	private int mTouchPosition = INVALID_POSITION;
	/**
	 * Set once the gesture is taken as a horizontal swipe. mVertical is set once it is taken as
	 * vertical, and after that the gesture is not reconsidered as a swipe until the next
	 * ACTION_DOWN.
	 */
	private boolean mSwiping = false;
	private boolean mVertical = false;

	public PullToRefreshSwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// the refresh header: it takes no room while nothing is being pulled
		View header = new View(context);
		header.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, 0));
		// Added first and not selectable, so list position 0 is this header and
		// getHeaderViewsCount counts it, making toAdapterPosition subtract at least 1.
		addHeaderView(header, null, false);
	}

	/** No listener refreshes this list, so a pull down at the top has nothing to start. */
	public void setPullRefreshEnable(boolean enable) {
	}

	/** No listener loads more rows, so a pull up at the bottom has nothing to start. */
	public void setPullLoadEnable(boolean enable) {
	}

	public void setMenuCreator(SwipeMenuCreator creator) {
		mMenuCreator = creator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		mMenuItemClickListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// A null adapter clears mMenuAdapter, which turns off swiping and all menu handling.
		mMenuAdapter = adapter == null ? null : new MenuAdapter(adapter);
		super.setAdapter(mMenuAdapter);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				mDownX = ev.getX();
				mDownY = ev.getY();
				mSwiping = false;
				mVertical = false;
				// pointToPosition gives INVALID_POSITION between or below rows. That maps to -1,
				// which never equals an open position, so such a touch also closes an open menu.
				mTouchPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
				// a touch on another row closes the open menu
				if (mMenuAdapter != null && mMenuAdapter.openPosition >= 0
						&& toAdapterPosition(mTouchPosition) != mMenuAdapter.openPosition) {
					showMenu(-1);
				}
				// ACTION_DOWN always reaches the ListView, so taps and scrolls start normally
				// until a swipe is detected.
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				if (!mSwiping && !mVertical && canSwipe(mTouchPosition)) {
					float dx = Math.abs(ev.getX() - mDownX);
					float dy = Math.abs(ev.getY() - mDownY);
					// Decided once per gesture. With a slop of 16 px, dx 20 and dy 5 starts a
					// swipe, dx 10 and dy 20 marks the gesture vertical, and smaller moves wait
					// for the next event.
					if (dx > mTouchSlop && dx > dy) {
						mSwiping = true;
						ViewParent parent = getParent();
						if (parent != null) {
							// Keeps an enclosing scrolling parent from intercepting the rest of
							// this gesture.
							parent.requestDisallowInterceptTouchEvent(true);
						}
						// the list forgets the gesture so no row is clicked or scrolled
						MotionEvent cancel = MotionEvent.obtain(ev);
						cancel.setAction(MotionEvent.ACTION_CANCEL);
						super.dispatchTouchEvent(cancel);
						cancel.recycle();
					} else if (dy > mTouchSlop) {
						mVertical = true;
					}
				}
				// From here until release or cancel, the ListView receives no further events for
				// this gesture.
				if (mSwiping) {
					return true;
				}
				break;
			}
			case MotionEvent.ACTION_UP: {
				if (mSwiping) {
					mSwiping = false;
					int position = toAdapterPosition(mTouchPosition);
					float dx = ev.getX() - mDownX;
					// dx keeps its sign and is positive when the finger ended right of where it
					// went down. Every swipe other than a rightward one on the open row, in either
					// direction, opens this row's menu and closes any other.
					boolean isOpen = mMenuAdapter.openPosition == position;
					if (isOpen && dx > 0) {
						// swiping an open row back closes it
						showMenu(-1);
					} else {
						showMenu(position);
					}
					return true;
				}
				break;
			}
			case MotionEvent.ACTION_CANCEL: {
				if (mSwiping) {
					mSwiping = false;
					// The ListView already received its own cancel when the swipe began, so this
					// one is consumed.
					return true;
				}
				break;
			}
			default:
				break;
		}
		return super.dispatchTouchEvent(ev);
	}

	private int toAdapterPosition(int listPosition) {
		if (listPosition == INVALID_POSITION) {
			return INVALID_POSITION;
		}
		// Example: with only the built-in header, list position 3 is adapter position 2, and the
		// header itself maps to -1.
		return listPosition - getHeaderViewsCount();
	}

	private boolean canSwipe(int listPosition) {
		if (mMenuAdapter == null || mMenuCreator == null) {
			return false;
		}
		int position = toAdapterPosition(listPosition);
		// Rejects the header (negative positions) and any position past the adapter's last item.
		return position >= 0 && position < mMenuAdapter.getCount();
	}

	// opens the menu of the row at this adapter position (-1: none) and closes the others
	private void showMenu(int position) {
		if (mMenuAdapter == null) {
			return;
		}
		// getView reads openPosition for rows built or recycled later; the loop below updates only
		// the rows on screen now.
		mMenuAdapter.openPosition = position;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof SwipeRow) {
				SwipeRow row = (SwipeRow) child;
				// A position of -1 matches no row, so every visible menu closes.
				row.setMenuOpen(row.position == position);
			}
		}
	}

	private void onMenuItemTapped(SwipeRow row, int index) {
		int position = row.position;
		// The position was read above, and the menu is closed before the listener runs, so the
		// listener sees no open row.
		showMenu(-1);
		if (mMenuItemClickListener != null) {
			mMenuItemClickListener.onMenuItemClick(position, row.menu, index);
		}
	}

	/** One row: the adapter's view, then the menu buttons (hidden until a swipe). */
	private final class SwipeRow extends LinearLayout {
		final View content;
		final SwipeMenu menu;
		final LinearLayout menuLayout;
		/**
		 * The adapter position this row currently shows; getView rewrites it every time the row is
		 * reused.
		 */
		int position;

		SwipeRow(Context context, View _content) {
			super(context);
			content = _content;
			setOrientation(HORIZONTAL);
			setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));

			ViewGroup.LayoutParams old = content.getLayoutParams();
			// Keeps a fixed pixel height from the content's own layout params. MATCH_PARENT (-1),
			// WRAP_CONTENT (-2) or missing params all become WRAP_CONTENT.
			int height = (old != null && old.height >= 0) ? old.height
					: LinearLayout.LayoutParams.WRAP_CONTENT;
			if (content.getParent() instanceof ViewGroup) {
				((ViewGroup) content.getParent()).removeView(content);
			}
			// Width 0 with weight 1 gives the content whatever width the menu strip leaves, so an
			// open menu narrows the content instead of pushing it out of the row.
			addView(content, new LinearLayout.LayoutParams(0, height, 1f));

			menu = new SwipeMenu();
			if (mMenuCreator != null) {
				// Each new row gets its own SwipeMenu filled by the creator; a recycled row keeps
				// the menu it was built with.
				mMenuCreator.create(menu);
			}
			menuLayout = new LinearLayout(context);
			menuLayout.setOrientation(HORIZONTAL);
			List<SwipeMenuItem> items = menu.getMenuItems();
			for (int i = 0; i < items.size(); i++) {
				// Each button captures its index in the menu, and that index reaches the listener
				// as its index argument.
				menuLayout.addView(createItemView(context, items.get(i), i));
			}
			menuLayout.setVisibility(GONE);
			addView(menuLayout, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
		}

		private View createItemView(Context context, SwipeMenuItem item, final int index) {
			ImageView view = new ImageView(context);
			view.setScaleType(ImageView.ScaleType.CENTER);
			if (item.getBackground() != null) {
				// newDrawable().mutate() gives this button its own drawable instance, so a
				// Drawable the creator hands to several rows is not shared between views. Without
				// a constant state, the item's drawable is used as it is.
				view.setBackground(item.getBackground().getConstantState() != null
						? item.getBackground().getConstantState().newDrawable().mutate()
						: item.getBackground());
			}
			if (item.getIcon() != null) {
				view.setImageDrawable(item.getIcon().getConstantState() != null
						? item.getIcon().getConstantState().newDrawable().mutate()
						: item.getIcon());
			}
			// A focusable child inside a ListView row keeps the row from receiving item clicks;
			// the button still handles its own clicks.
			view.setFocusable(false);
			view.setClickable(true);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onMenuItemTapped(SwipeRow.this, index);
				}
			});
			// A width of 0 or less falls back to WRAP_CONTENT, so the button is sized by its
			// drawables.
			int width = item.getWidth() > 0 ? item.getWidth()
					: LinearLayout.LayoutParams.WRAP_CONTENT;
			view.setLayoutParams(new LinearLayout.LayoutParams(width,
					LinearLayout.LayoutParams.MATCH_PARENT));
			return view;
		}

		void setMenuOpen(boolean open) {
			// A row whose creator added no items never shows a menu strip, even when it is at
			// openPosition.
			if (menu.getMenuItems().isEmpty()) {
				open = false;
			}
			menuLayout.setVisibility(open ? VISIBLE : GONE);
		}
	}

	/** Wraps the caller's adapter so every row is a SwipeRow. */
	private final class MenuAdapter implements WrapperListAdapter {
		private final ListAdapter adapter;
		/**
		 * Adapter position of the single open menu, or -1 for none. showMenu writes it, and
		 * getView and dispatchTouchEvent read it.
		 */
		int openPosition = -1;

		MenuAdapter(ListAdapter _adapter) {
			adapter = _adapter;
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return adapter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SwipeRow old = convertView instanceof SwipeRow ? (SwipeRow) convertView : null;
			// The wrapped adapter receives the recycled content view, not the SwipeRow, as its
			// convertView.
			View content = adapter.getView(position, old != null ? old.content : null, parent);
			SwipeRow row;
			// The old row is reused only when the adapter returned that same content view. A
			// different view means a new SwipeRow and therefore a new menu from the creator.
			if (old != null && old.content == content) {
				row = old;
			} else {
				// When parent is null, the list's own context is used instead.
				row = new SwipeRow(parent != null ? parent.getContext() : getContext(), content);
			}
			row.position = position;
			row.setMenuOpen(position == openPosition);
			return row;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return adapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return adapter.isEnabled(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			// Observers are registered directly on the wrapped adapter, so its data-change
			// notifications refresh this list.
			adapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			adapter.unregisterDataSetObserver(observer);
		}

		@Override
		public int getCount() {
			return adapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return adapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return adapter.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return adapter.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			return adapter.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return adapter.getViewTypeCount();
		}

		@Override
		public boolean isEmpty() {
			return adapter.isEmpty();
		}
	}
}
