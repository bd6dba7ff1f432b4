package com.raltenex.library.common;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Uploads several files plus text fields in one multipart/form-data POST. The upload runs on the
 * calling thread (call it from a worker thread) and the listener is called on that same thread.
 */
public class UploadFile {

	/** Outcome of an upload, called on the uploading thread. */
	public interface OnUploadListener {
		/** The server answered with a 2xx status; message is the reply body. */
		void onUploadDone(int responseCode, String message);

		/** Bytes sent so far. */
		void onUploadProcess(int uploadSize);

		/** The HTTP status of a failed reply, or -1 when the server could not be reached. */
		void onError(int responseCode);
	}

	private static UploadFile instance;
	private volatile OnUploadListener listener;

	private UploadFile() {
	}

	public static synchronized UploadFile getInstance() {
		if (instance == null) {
			instance = new UploadFile();
		}
		return instance;
	}

	public void setOnUploadListener(OnUploadListener _listener) {
		listener = _listener;
	}

	/**
	 * Posts files.get(i) under the field name names.get(i), together with params, to url.
	 * Missing files are skipped; an empty list still sends the fields.
	 */
	public void handleruploadFile(List<File> files, List<String> names, String url,
			Map<String, String> params) {
		final OnUploadListener l = listener;
		try {
			MultipartPost.Reply reply = MultipartPost.post(url, files, names, params,
					new MultipartPost.Progress() {
						@Override
						public void onProgress(int uploaded) {
							if (l != null) {
								l.onUploadProcess(uploaded);
							}
						}
					});
			if (l == null) {
				return;
			}
			if (reply.code >= 200 && reply.code < 300) {
				l.onUploadDone(reply.code, reply.body);
			} else {
				l.onError(reply.code);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (l != null) {
				l.onError(-1);
			}
		}
	}
}
