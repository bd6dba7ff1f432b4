package com.raltenex.znsign;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.raltenex.znsign.common.SourcePanel;
import com.raltenex.znsign.start.Phone;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Shared set-up of the app's tests: the server stand-in runs for real and the phone is prepared. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.Places.class)
public abstract class AppTest {
	/**
	 * Seeded from the clock, modulo 10^8, so numbers made in one run differ from those registered
	 * in earlier runs against the same server.
	 */
	private static final AtomicLong PHONES = new AtomicLong(System.currentTimeMillis() % 100000000L);
	protected Application app;
	protected SourcePanel sp;

	@Before
	public void phone() {
		Phone.server();
		Phone.prepare(true);
		app = RuntimeEnvironment.getApplication();
		// The application object is the app's SourcePanel, which holds shared state such as player
		// and the current order.
		sp = (SourcePanel) app;
		// where MainActivity puts area.db, for pages a test opens without the start
		sp.data_path = "/data" + android.os.Environment.getDataDirectory().getAbsolutePath() + "/" + app.getPackageName() + "/databases/";
	}

	@After
	public void unpaid() {
		// Restores the default, so one test's paid flag cannot leak into the next.
		PayTask.setPaidForTest(false);
	}

	/** Opens a page the way the app's own screens start it. */
	protected PublicActivity open(String kind, Intent extras) {
		// The caller's intent is reused and changed in place, so its own extras travel along with
		// the kind.
		Intent intent = extras == null ? new Intent() : extras;
		intent.setClass(app, PublicActivity.class).putExtra("kind", kind);
		// setup() runs the activity through create, start and resume, like a normal launch.
		return Robolectric.buildActivity(PublicActivity.class, intent).setup().get();
	}

	protected PublicActivity open(String kind) {
		return open(kind, null);
	}

	/** The activity the app started last, created and shown. */
	protected Activity next() {
		// Each call takes the next started intent off the queue, so two calls return two different
		// starts.
		Intent intent = shadowOf(app).getNextStartedActivity();
		if (intent == null) {
			throw new AssertionError("no activity was started");
		}
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The page the app started last has this kind (null: none, or one without a kind). */
	protected Intent started(String kind) {
		// Runs the posted main-thread work first, so starts that were queued by a click are
		// recorded before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(kind, i == null ? null : i.getStringExtra("kind"));
		return i;
	}

	protected static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	protected static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	protected static View row(Activity a, int list, String text) {
		return row((ViewGroup) a.findViewById(list), text);
	}

	/** The first row under g showing this text, once one does. */
	protected static View row(ViewGroup g, String text) {
		View[] found = new View[1];
		// The search runs inside await, so a list that is filled by a later reply is searched
		// again until a row matches or the wait times out.
		await(() -> {
			for (int i = 0; i < g.getChildCount() && found[0] == null; i++)
				if (texts(g.getChildAt(i)).contains(text))
					found[0] = g.getChildAt(i);
			return found[0] != null;
		});
		return found[0];
	}

	protected static void await(BooleanSupplier condition) {
		// Fails after 15 seconds without the condition becoming true.
		Phone.waitUntil(condition, 15000);
	}

	/** Lets pending network replies arrive. */
	protected static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		// The extra 5 seconds keep the wait itself from timing out before the end time has passed.
		Phone.waitUntil(() -> System.currentTimeMillis() > end, millis + 5000);
	}

	protected static String dialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// null when no dialog has been shown.
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	/** Every visible text under the view, one a line. */
	protected static String texts(View v) {
		StringBuilder out = new StringBuilder();
		collect(v, out);
		return out.toString();
	}

	private static void collect(View v, StringBuilder out) {
		// A hidden view hides its whole subtree, so the texts of its children are left out too.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			// Texts are appended depth-first, in child order, each followed by a newline, as
			// OrdersTest's expected row text shows.
			out.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** A request straight to the server stand-in, for setting up or checking its state; files go as a multipart POST (img0, img1, ...). */
	protected static JSONObject server(String pathAndQuery, byte[]... files) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Phone.PORT + pathAndQuery).openConnection();
			if (files.length > 0) {
				c.setDoOutput(true);
				// A fixed boundary; each part is opened with "--part" and the body closed with
				// "--part--".
				c.setRequestProperty("Content-Type", "multipart/form-data; boundary=part");
				try (OutputStream out = c.getOutputStream()) {
					for (int i = 0; i < files.length; i++) {
						// Parts are named img0, img1 and so on, in argument order.
						out.write(("--part\r\nContent-Disposition: form-data; name=\"img" + i + "\"; filename=\"img" + i + ".png\"\r\n\r\n").getBytes());
						out.write(files[i]);
						out.write("\r\n".getBytes());
					}
					out.write("--part--\r\n".getBytes());
				}
			}
			try (InputStream in = c.getInputStream()) {
				// Every reply is read as one UTF-8 JSON object; any failure becomes a test
				// failure.
				return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** A phone number no one has registered yet. */
	protected static String newPhone() {
		// Eight digits after the prefix: a counter of 12345678 gives "13712345678", and the modulo
		// wraps the counter into that range.
		return "137" + String.format("%08d", PHONES.incrementAndGet() % 100000000L);
	}

	/** Registers a new account on the server and logs it in through the app's own login. */
	protected String loggedIn() {
		String phone = newPhone();
		// The password goes in the same string2MD5 form that the login below sends, so both calls
		// agree.
		server("/api?action=registe1&phone=" + phone + "&password=" + com.raltenex.library.common.Utils.string2MD5("secret1"));
		sp.handlerlogin(app.getString(R.string.service_url) + "/api?action=login1&username=" + phone + "&password="
				+ com.raltenex.library.common.Utils.string2MD5("secret1"), app);
		// A non-null player is the sign that the login reply has been handled.
		await(() -> sp.player != null);
		return phone;
	}
}
