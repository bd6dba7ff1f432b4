/*
 * Small stand-in for the outside device-location SDK (com.baidu.location), which can't be had
 * here. Only the members the app calls are present.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each start() makes one request. The fix is the last known location of the GPS, network or
 * passive provider (the first one that has one, in that order), and Android's Geocoder names it. The lookup runs on a background thread and the result reaches
 * the listeners on the main thread, unless stop() was called in between. A request without a fix,
 * or whose fix has no place name, ends with a BDLocation whose type is TypeCriteriaException or
 * TypeServerError.
 */
public class LocationClient {
	private static final String TAG = "LocationClient";
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER,
			LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER };

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
	private volatile boolean started = false;

	public LocationClient(Context _context) {
		context = _context.getApplicationContext() != null ? _context.getApplicationContext() : _context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void start() {
		started = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final BDLocation result = locate();
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!started) {
							return;
						}
						for (BDLocationListener l : listeners) {
							l.onReceiveLocation(result);
						}
					}
				});
			}
		}, "LocationClient").start();
	}

	public void stop() {
		started = false;
	}

	private BDLocation locate() {
		BDLocation bd = new BDLocation();
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location fix = null;
		String from = null;
		if (lm != null) {
			for (String provider : PROVIDERS) {
				try {
					fix = lm.getLastKnownLocation(provider);
				} catch (SecurityException e) {
					Log.w(TAG, "no permission for " + provider);
					fix = null;
				} catch (IllegalArgumentException e) {
					// the provider does not exist on this device
					fix = null;
				}
				if (fix != null) {
					from = provider;
					break;
				}
			}
		}
		if (fix == null) {
			bd.setLocType(BDLocation.TypeCriteriaException);
			Log.i(TAG, "no location fix");
			return bd;
		}
		bd.setLatitude(fix.getLatitude());
		bd.setLongitude(fix.getLongitude());
		Address address = null;
		try {
			List<Address> list = new Geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
			if (list != null && list.size() > 0) {
				address = list.get(0);
			}
		} catch (Exception e) {
			Log.w(TAG, "geocoder failed: " + e);
		}
		if (address == null) {
			bd.setLocType(BDLocation.TypeServerError);
			Log.i(TAG, "no address for " + fix.getLatitude() + "," + fix.getLongitude());
			return bd;
		}
		String city = address.getLocality();
		if (city == null) {
			city = address.getSubAdminArea();
		}
		bd.setProvince(address.getAdminArea());
		bd.setCity(city);
		bd.setDistrict(address.getSubLocality());
		if (bd.getProvince().length() == 0 && bd.getCity().length() == 0) {
			bd.setLocType(BDLocation.TypeServerError);
			return bd;
		}
		bd.setLocType(LocationManager.GPS_PROVIDER.equals(from) ? BDLocation.TypeGpsLocation
				: BDLocation.TypeNetWorkLocation);
		return bd;
	}
}
