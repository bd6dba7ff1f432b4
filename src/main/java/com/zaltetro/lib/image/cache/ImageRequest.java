/*
 * Pairs a url with the view that should show it; DisplayRunnable uses it to find the target view.
 */
package com.zaltetro.lib.image.cache;

import android.widget.ImageView;

/**
 * One wish to show the picture at url in imageView, made by an ImageLoader.
 */
class ImageRequest {
	final String url;
	final ImageView imageView;

	ImageRequest(ImageLoader loader, String url, ImageView imageView) {
		this.url = url;
		this.imageView = imageView;
	}
}
