/*
 * Loads images into ImageViews in three tiers: memory cache, then a file in the disk cache, then a
 * download into that same file. display serves memory hits at once and queues everything else on a
 * pool of five threads. imageViews remembers the latest URL for each view, so a task whose view
 * has moved on to another URL drops its result.
 */
package com.zaltetro.lib.image.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

	MemoryCache memoryCache = new MemoryCache();
	private FileCache diskCache;
	/**
	 * Weak keys let views that are gone drop out. The map is synchronized because pool threads
	 * read it through isViewReused.
	 */
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private ExecutorService executor;

	public ImageLoader(Context context) {
		diskCache = new ContextFileCache(context);
		// At most five loads run at once; further requests wait in the executor's queue.
		executor = Executors.newFixedThreadPool(5);
	}

	// decode image and scale it to reduce memory consumption
	private Bitmap decodeFile(File f) {
		Bitmap b = null;
		try {
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;

			try (InputStream in = new FileInputStream(f)) {
				BitmapFactory.decodeStream(in, null, o);
			}

			// Find the correct scale value. It should be the power of 2.
			final int REQUIRED_SIZE = 100;
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
			while (true) {
				if (width_tmp / 2 < REQUIRED_SIZE
						|| height_tmp / 2 < REQUIRED_SIZE)
					break;
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			// decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			try (InputStream in = new FileInputStream(f)) {
				b = BitmapFactory.decodeStream(in, null, o2);
			}
		} catch (IOException e) {
		}
		return b;
	}

	Bitmap loadBitmap(String url) {

		// Fetch from disk cache
		Bitmap b = null;
		File file = diskCache.getFile(url);
		// A null or missing file falls through to the network.
		if (file != null && file.exists()) {
			b = decodeFile(file);
		}

		// Fetch from net
		if (b == null) {
			try {
				// Make http request
				URL imageUrl = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) imageUrl
						.openConnection();
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				conn.setInstanceFollowRedirects(true);
				// The download is written to the disk-cache file and then decoded from there, so
				// it is downsampled the same way as a cache hit.
				try (InputStream is = conn.getInputStream();
						// Write to the disk
						OutputStream os = new FileOutputStream(file)) {
					CopyStream(is, os);
				} finally {
					conn.disconnect();
				}
				
				// Read the bitmap back from the disk
				b = decodeFile(file);
			} catch (Exception ex) {
				Log.e("", "getBitmap catch Exception...\nmessage = " + ex.getMessage());
				// a download cut short leaves no file that a later load would take as complete
				file.delete();
				b = null;
			}
		}
		return b;
	}
	
	/**
	 * Copies in chunks of up to 1024 bytes until read returns -1. A failure is logged and then
	 * rethrown, which sends loadBitmap to its delete path.
	 */
	public static void CopyStream(InputStream is, OutputStream os) throws IOException {
		try {
			// Read byte from input stream

			int count;
			byte[] bytes = new byte[1024];

			// read the image from the buffer of input stream into byte array
			while (true) {
				count = is.read(bytes, 0, bytes.length);
				if (count == -1)
					break;

				// write byte array data into output stream
				os.write(bytes, 0, count);
			}

		} catch (Exception ex) {

			Log.e("", "CopyStream catch Exception...");
			// the caller must know that the copy is incomplete
			throw ex;
		}
	}

	// Task for the queue
	private void queueLoad(String url, ImageView imageView) {
		ImageRequest request = new ImageRequest(this, url, imageView);
		ImageLoadTask task = new ImageLoadTask(this, request);
		executor.submit(task);
	}

	public void display(String url, ImageView imageView, boolean fromcache) {
		// Registering the URL before the cache lookup makes any earlier task for this view treat
		// it as reused. With fromcache true, a cache miss leaves the view as it was and starts no
		// load.
		this.imageViews.put(imageView, url);	//每次刷新都对应dispaly，保证刷新能更新imageview
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			if (!fromcache) {
				queueLoad(url, imageView);
			}
		}
	}
	
	/**
	 * It returns true when the view's latest URL differs from the request's, or when the view has
	 * no entry.
	 */
	boolean isViewReused(ImageRequest request) {
		String tag = imageViews.get(request.imageView);
		if (tag == null || !tag.equals(request.url))
			return true;	//已经被回收用作于其他url
		return false;
	}

}
