/*
 * Small stand-in for the outside device-location SDK (com.baidu.location), which can't be had
 * here. Only the members the app calls are present.
 */
package com.baidu.location;

/**
 * Receives the result of a LocationClient request, on the main thread.
 */
public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
