package com.raltenex.library.common;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Uploads one file plus text fields in a multipart/form-data POST on a worker thread. The
 * listener set before the call is the one told of the outcome, always on the main thread.
 */
public class UploadFrom {

	/** Outcome of an upload, called on the main thread. */
	public interface OnUploadProcessListener {
		/** The server answered with a 2xx status; message is the reply body. */
		void onUploadDone(int responseCode, String message);

		/** Bytes sent so far. */
		void onUploadProcess(int uploadSize);

		/** The HTTP status of a failed reply, or -1 when the server could not be reached. */
		void onError(int responseCode);
	}

	private static UploadFrom instance;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile OnUploadProcessListener listener;

	private UploadFrom() {
	}

	public static synchronized UploadFrom getInstance() {
		if (instance == null) {
			instance = new UploadFrom();
		}
		return instance;
	}

	public void setOnUploadProcessListener(OnUploadProcessListener _listener) {
		listener = _listener;
	}

	/**
	 * Posts the file at filepath under fileKey, with params, to requestURL. Without a file (null,
	 * empty or missing path) only the fields are sent. Returns at once.
	 */
	public void uploadFile(String filepath, String fileKey, final String requestURL,
			final Map<String, String> params) {
		final OnUploadProcessListener l = listener;
		final List<File> files = new ArrayList<File>();
		final List<String> names = new ArrayList<String>();
		if (filepath != null && filepath.length() > 0) {
			files.add(new File(filepath));
			names.add(fileKey);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				int code;
				String body = null;
				try {
					MultipartPost.Reply reply = MultipartPost.post(requestURL, files, names, params,
							new MultipartPost.Progress() {
								@Override
								public void onProgress(final int uploaded) {
									if (l == null) {
										return;
									}
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											l.onUploadProcess(uploaded);
										}
									});
								}
							});
					code = reply.code;
					body = reply.body;
				} catch (Exception e) {
					e.printStackTrace();
					code = -1;
				}
				final int fcode = code;
				final String fbody = body;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (l == null) {
							return;
						}
						if (fcode >= 200 && fcode < 300) {
							l.onUploadDone(fcode, fbody);
						} else {
							l.onError(fcode);
						}
					}
				});
			}
		}, "UploadFrom").start();
	}
}
