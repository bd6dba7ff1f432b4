/*
 * Final step of an image load, posted back to the main thread once loading has ended. It asks the
 * loader whether the view has been reused for another url before touching it. A loaded bitmap is
 * set on the view, and a failed load shows a grey fill.
 */
package com.zaltetro.lib.image.cache;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

/**
 * Runs on the main thread: shows the loaded bitmap if the view still wants this request's url, or
 * a grey placeholder when the load failed. A view that has moved on to another url is left alone.
 */
class DisplayRunnable implements Runnable {
	/**
	 * A light grey; one value is shared by every request.
	 */
	private static final int PLACEHOLDER = Color.rgb(0xdd, 0xdd, 0xdd);
	private final ImageLoader loader;
	private final Bitmap bitmap;
	private final ImageRequest request;

	DisplayRunnable(ImageLoader loader, Bitmap bitmap, ImageRequest request) {
		this.loader = loader;
		this.bitmap = bitmap;
		this.request = request;
	}

	@Override
	public void run() {
		// Without this check, a slow load could overwrite the picture of a newer request on a
		// recycled view.
		if (loader.isViewReused(request)) {
			return;
		}
		if (bitmap != null) {
			request.imageView.setImageBitmap(bitmap);
		} else {
			// A new drawable is made per failure, so views do not share one drawable instance.
			request.imageView.setImageDrawable(new ColorDrawable(PLACEHOLDER));
		}
	}
}
