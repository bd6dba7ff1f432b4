/*
 * In-memory bitmap cache kept within a byte budget. All access is synchronized, and size tracks
 * the bytes of every held bitmap. Each put re-adds the new bitmap and then evicts entries from the
 * least recently used end until the total fits.
 */
package com.zaltetro.lib.image.cache;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bitmaps by key (the url), least recently used first out. The cache holds at most a quarter of
 * the heap the runtime may use, counted in bitmap bytes.
 */
class MemoryCache {
	/**
	 * The third argument true makes the map ordered by access, so each get moves an entry to the
	 * end and iteration starts at the least recently used.
	 */
	private final LinkedHashMap<String, Bitmap> cache = new LinkedHashMap<String, Bitmap>(16, 0.75f, true);
	private long size = 0;
	/**
	 * A quarter of the maximum heap, for example 64 MB when maxMemory is 256 MB.
	 */
	private long limit = Runtime.getRuntime().maxMemory() / 4;

	/**
	 * Returns the bitmap kept for key, or null, and marks it as just used.
	 */
	synchronized Bitmap get(String key) {
		if (key == null) {
			return null;
		}
		return cache.get(key);
	}

	/**
	 * Keeps bitmap under key, replacing any earlier one. A null key or bitmap is ignored.
	 */
	synchronized void put(String key, Bitmap bitmap) {
		if (key == null || bitmap == null) {
			return;
		}
		// Replacing a key swaps the bytes of the old bitmap for those of the new one, so size
		// counts each key only once.
		Bitmap old = cache.put(key, bitmap);
		if (old != null) {
			size -= sizeOf(old);
		}
		size += sizeOf(bitmap);
		trim();
	}

	private void trim() {
		Iterator<Map.Entry<String, Bitmap>> it = cache.entrySet().iterator();
		// Stops as soon as the total fits or the map is empty. The newest bitmap sits last, so a
		// single bitmap larger than the limit empties the whole map, itself included.
		while (size > limit && it.hasNext()) {
			Map.Entry<String, Bitmap> eldest = it.next();
			size -= sizeOf(eldest.getValue());
			it.remove();
		}
	}

	private static long sizeOf(Bitmap bitmap) {
		if (bitmap == null) {
			return 0;
		}
		// Bytes per row times rows: a 100×100 ARGB_8888 bitmap has 400 row bytes, which gives
		// 40,000.
		return (long) bitmap.getRowBytes() * bitmap.getHeight();
	}
}
