/*
 * Runs on the loader's thread pool: it skips the request if the view now wants another URL, loads
 * the bitmap, caches it in memory, checks again, and then posts the display step to the UI thread.
 */
package com.zaltetro.lib.image.cache;

import android.app.Activity;
import android.graphics.Bitmap;

/**
 * Task to load Bitmap
 */
class ImageLoadTask implements Runnable {
	final ImageLoader loader;
	ImageRequest request;

	ImageLoadTask(ImageLoader loader, ImageRequest r) {
		this.loader = loader;
		request = r;
	}

	@Override
	public void run() {
		if (this.loader.isViewReused(request))
			return;

		Bitmap bmp = this.loader.loadBitmap(request.url);

		// Put the Bitmap to cache
		this.loader.memoryCache.put(request.url, bmp);
		
		if (this.loader.isViewReused(request))
			return;

		DisplayRunnable displayRunnable = new DisplayRunnable(
				this.loader, bmp, request);
		
		// The view's context must be an Activity; any other context makes this cast fail.
		Activity a = (Activity) request.imageView.getContext();
		
		a.runOnUiThread(displayRunnable);
	}
}
