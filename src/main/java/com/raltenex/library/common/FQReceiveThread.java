package com.raltenex.library.common;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

/**
 * Fetches one picture from a url on its own thread. When done it sends what = 1, arg1 = the index
 * it was given and obj = the bitmap (null when the picture could not be fetched) to the handler.
 */
public class FQReceiveThread extends Thread {
	private final String url;
	private final int index;
	private final Handler handler;

	public FQReceiveThread(String _url, int _index, Handler _handler) {
		url = _url;
		index = _index;
		handler = _handler;
	}

	@Override
	public void run() {
		Bitmap bitmap = Utils.getBitMap(url);
		if (handler != null) {
			Message msg = handler.obtainMessage(1, index, 0, bitmap);
			handler.sendMessage(msg);
		}
	}
}
