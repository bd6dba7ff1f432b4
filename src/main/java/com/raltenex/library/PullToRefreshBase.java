package com.raltenex.library;

import android.view.View;

/**
 * A view that asks for a refresh when the user pulls past its start or its end.
 *
 * @param <T> the kind of view that is pulled
 */
public interface PullToRefreshBase<T extends View> {

	/** Which pulls ask for a refresh. */
	enum Mode {
		/** No pull refreshes. */
		DISABLED,
		/** A pull down at the top. */
		PULL_FROM_START,
		/** A pull up at the bottom. */
		PULL_FROM_END,
		/** Either. */
		BOTH;

		boolean allowsStart() {
			return this == PULL_FROM_START || this == BOTH;
		}

		boolean allowsEnd() {
			return this == PULL_FROM_END || this == BOTH;
		}
	}

	/** Told when a pull asks for a refresh. */
	interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	void setMode(Mode mode);

	void setOnRefreshListener(OnRefreshListener<T> listener);

	/** True while the refresh under way was asked for from the start (the header). */
	boolean isHeaderShown();

	/** Ends the refresh under way. */
	void onRefreshComplete();
}
