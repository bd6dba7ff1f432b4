/*
 * One location client is created on first use and then reused, so each call only swaps the
 * listener and starts the client again. The client is stopped as soon as any answer arrives.
 */
package com.raltenex.znsign.common.openapi;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

/**
 * Locates the phone once per setOnGetArea call. The answer arrives on the main thread: oncomple
 * with the place, or onerror with the location service's error type.
 */
public class GetArea {
	private Context context;
	private LocationClient client;
	private OnGetArea ongetarea;

	public interface OnGetArea {
		void oncomple(BDLocation location);

		void onerror(int error);
	}

	public GetArea(Context _context) {
		context = _context;
	}

	/**
	 * Keeps the listener and starts a location request. A later call replaces the listener and
	 * starts a new request.
	 */
	public void setOnGetArea(OnGetArea _ongetarea) {
		ongetarea = _ongetarea;
		// The callback is registered only on the first client, so repeated calls never stack
		// callbacks. It reads the ongetarea field at answer time, so the newest listener is the
		// one told.
		if (client == null) {
			client = new LocationClient(context);
			client.registerLocationListener(new BDLocationListener() {
				@Override
				public void onReceiveLocation(BDLocation location) {
					// one answer per request
					client.stop();
					if (ongetarea == null) {
						return;
					}
					// A null location is reported as TypeCriteriaException. Only GPS and network
					// fixes count as success; every other type goes to onerror.
					int type = location == null ? BDLocation.TypeCriteriaException : location.getLocType();
					if (type == BDLocation.TypeGpsLocation || type == BDLocation.TypeNetWorkLocation) {
						ongetarea.oncomple(location);
					} else {
						ongetarea.onerror(type);
					}
				}
			});
		}
		client.start();
	}
}
