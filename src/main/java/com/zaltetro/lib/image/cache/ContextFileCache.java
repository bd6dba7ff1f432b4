/*
 * Puts the image file cache in a fixed folder under the app's cache directory.
 */
package com.zaltetro.lib.image.cache;

import android.content.Context;

import java.io.File;

/**
 * The file cache under the context's cache directory, in its "images" folder.
 */
class ContextFileCache extends FileCache {

	ContextFileCache(Context context) {
		// The folder name is fixed, so every instance in one app shares the same files.
		super(new File(context.getCacheDir(), "images"));
	}
}
