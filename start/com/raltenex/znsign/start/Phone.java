package com.raltenex.znsign.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import server.StandInServer;

/**
 * The phone's part under Robolectric, the app's host here: a signed package, granted permissions,
 * a device id and line number, a location fix whose place the geocoder names, and a running main
 * loop. Nothing of the app is faked.
 */
public final class Phone {
	public static final int PORT = 18766;
	public static final double LAT = 23.1291, LON = 113.3245;
	public static final String PROVINCE = "广东省", CITY = "广州市", DISTRICT = "天河区";

	private Phone() {
	}

	/** Starts the server stand-in in this process unless one already listens on its port. */
	public static synchronized void server() {
		try (Socket s = new Socket("127.0.0.1", PORT)) {
			return;
		} catch (IOException notRunning) {
			StandInServer.start(PORT);
		}
	}

	/** Sets up the device as a phone would be: call before the app's first activity starts. */
	public static void prepare(boolean locationFix) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		info.signatures = new Signature[] { new Signature("3082019a30820103a003020102020450a1b2c3") };
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("865372020000001");
		shadowOf(tm).setLine1Number("+8613800000000");
		LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
		if (locationFix) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(LAT);
			fix.setLongitude(LON);
			fix.setTime(System.currentTimeMillis());
			shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		}
	}

	/** Runs the main loop until the condition holds, letting network threads finish their work. */
	public static void waitUntil(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(15);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/** The geocoder's service: names the place of the phone's fix, none elsewhere. */
	@Implements(Geocoder.class)
	public static class Places {
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			List<Address> found = new ArrayList<Address>();
			if (Math.abs(lat - LAT) < 0.05 && Math.abs(lon - LON) < 0.05 && max > 0) {
				Address a = new Address(Locale.CHINA);
				a.setAdminArea(PROVINCE);
				a.setLocality(CITY);
				a.setSubLocality(DISTRICT);
				a.setLatitude(lat);
				a.setLongitude(lon);
				found.add(a);
			}
			return found;
		}
	}
}
