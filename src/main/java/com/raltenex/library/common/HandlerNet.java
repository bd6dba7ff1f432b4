package com.raltenex.library.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;

/**
 * One GET request to the server. The request starts as soon as the object is built and runs on
 * its own worker thread; the reply body (a string) or the failure is handed to the listener on
 * the main thread. When the notice is not empty a progress dialog with that text is shown over
 * the calling activity until the reply arrives.
 */
public class HandlerNet {

	/**
	 * Receives the outcome of a request, always on the main thread.
	 */
	public interface OnComPlate {
		/** The server answered with a 2xx status; result is the body as a String. */
		void complate(Object result);

		/** The request could not be made or the server answered with an error status. */
		void handlererror();
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final String url;
	private final Activity activity;
	private ProgressDialog dialog;

	private OnComPlate listener;
	// outcome kept until a listener is there to take it
	private boolean finished = false;
	private boolean delivered = false;
	private String body;

	public HandlerNet(String _url, Context context, String notice) {
		url = encodeUrl(_url);
		activity = context instanceof Activity ? (Activity) context : null;
		if (!TextUtils.isEmpty(notice)) {
			final String text = notice;
			if (Looper.myLooper() == Looper.getMainLooper()) {
				showDialog(text);
			} else {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!finished) {
							showDialog(text);
						}
					}
				});
			}
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String result = request();
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						onFinished(result);
					}
				});
			}
		}, "HandlerNet").start();
	}

	public void setcomlistener(OnComPlate _listener) {
		listener = _listener;
		if (Looper.myLooper() == Looper.getMainLooper()) {
			deliver();
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					deliver();
				}
			});
		}
	}

	// main thread
	private void onFinished(String result) {
		finished = true;
		body = result;
		dismissDialog();
		deliver();
	}

	// main thread; hands the outcome over once, when both it and the listener are there
	private void deliver() {
		if (!finished || delivered || listener == null) {
			return;
		}
		delivered = true;
		if (body != null) {
			listener.complate(body);
		} else {
			listener.handlererror();
		}
	}

	private void showDialog(String text) {
		if (activity == null || !isAlive(activity)) {
			return;
		}
		try {
			dialog = new ProgressDialog(activity);
			dialog.setMessage(text);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} catch (RuntimeException e) {
			dialog = null;
		}
	}

	private void dismissDialog() {
		if (dialog == null) {
			return;
		}
		try {
			if (dialog.isShowing() && isAlive(activity)) {
				dialog.dismiss();
			}
		} catch (RuntimeException e) {
			// the window is already gone with its activity
		}
		dialog = null;
	}

	private static boolean isAlive(Activity a) {
		return !a.isFinishing() && !a.isDestroyed();
	}

	/** Worker thread: the body of a 2xx reply, or null on any failure. */
	private String request() {
		byte[] body = Utils.download(url);
		return body == null ? null : new String(body, StandardCharsets.UTF_8);
	}

	/**
	 * Percent-encodes (UTF-8) every character a URL cannot carry as it is: non-ASCII text,
	 * spaces, control characters and the few ASCII characters that are never legal in a URL.
	 * Reserved characters (: / ? # [ ] @ ! $ & ' ( ) * + , ; =) and existing %XX escapes are
	 * left alone; a '%' not followed by two hex digits becomes %25.
	 */
	static String encodeUrl(String raw) {
		if (raw == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(raw.length() + 16);
		int len = raw.length();
		for (int i = 0; i < len;) {
			int cp = raw.codePointAt(i);
			int next = i + Character.charCount(cp);
			if (cp == '%') {
				if (i + 2 < len && isHex(raw.charAt(i + 1)) && isHex(raw.charAt(i + 2))) {
					sb.append('%');
				} else {
					sb.append("%25");
				}
			} else if (isAllowed(cp)) {
				sb.append((char) cp);
			} else {
				byte[] bytes = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8);
				for (byte b : bytes) {
					sb.append('%');
					sb.append(HEX[(b >> 4) & 0x0F]);
					sb.append(HEX[b & 0x0F]);
				}
			}
			i = next;
		}
		return sb.toString();
	}

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private static boolean isHex(char c) {
		return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
	}

	private static boolean isAllowed(int c) {
		if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9') {
			return true;
		}
		// unreserved marks and the reserved delimiters
		return "-._~:/?#[]@!$&'()*+,;=".indexOf(c) >= 0;
	}
}
