/*
 * Plain settings that the list reads when it builds a row's buttons; the context is kept only to
 * load the icon resource.
 */
package com.raltenex.library.refreshandslider;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One button of a row's swipe menu: its background, width in pixels and icon.
 */
public class SwipeMenuItem {
	private final Context context;
	private Drawable background;
	private Drawable icon;
	private int width;

	public SwipeMenuItem(Context _context) {
		context = _context;
	}

	public void setBackground(Drawable _background) {
		background = _background;
	}

	public void setWidth(int _width) {
		width = _width;
	}

	public void setIcon(int resId) {
		// A resId of 0 clears the icon; any other id is loaded at once with the context's theme.
		icon = resId == 0 ? null : context.getResources().getDrawable(resId, context.getTheme());
	}

	Drawable getBackground() {
		return background;
	}

	Drawable getIcon() {
		return icon;
	}

	int getWidth() {
		return width;
	}
}
