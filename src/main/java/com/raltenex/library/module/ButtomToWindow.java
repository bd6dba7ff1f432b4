package com.raltenex.library.module;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A sheet shown along the bottom of the screen, full width. A tap outside it or the back key
 * closes it.
 */
public class ButtomToWindow extends PopupWindow {
	private final Activity activity;

	public ButtomToWindow(Activity _activity, View contentView) {
		super(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		activity = _activity;
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setOutsideTouchable(true);
		setAnimationStyle(android.R.style.Animation_InputMethod);
	}

	/**
	 * Shows the sheet. A null parent (no view has focus) falls back to the activity's window; a
	 * finished activity shows nothing.
	 */
	@Override
	public void showAtLocation(View parent, final int gravity, final int x, final int y) {
		if (activity != null && (activity.isFinishing() || activity.isDestroyed())) {
			return;
		}
		View anchor = parent;
		if (anchor == null && activity != null) {
			anchor = activity.getWindow().getDecorView();
		}
		if (anchor == null) {
			return;
		}
		if (anchor.getWindowToken() == null) {
			// the window is not attached yet: show once it is
			final View later = anchor;
			later.post(new Runnable() {
				@Override
				public void run() {
					if (activity != null && (activity.isFinishing() || activity.isDestroyed())) {
						return;
					}
					if (!isShowing() && later.getWindowToken() != null) {
						ButtomToWindow.super.showAtLocation(later, gravity, x, y);
					}
				}
			});
			return;
		}
		super.showAtLocation(anchor, gravity, x, y);
	}
}
