package com.raltenex.library;

import android.view.View;

/**
 * A view that asks for a refresh when the user pulls past its end.
 *
 * @param <T> the kind of view that is pulled
 */
public interface PullToRefreshBase<T extends View> {

	/** Which pulls ask for a refresh. */
	enum Mode {
		/** A pull up at the bottom. */
		PULL_FROM_END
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
