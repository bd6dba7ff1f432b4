package com.raltenex.znsign.partner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.raltenex.znsign.AppTest;
import com.raltenex.znsign.PublicActivity;
import com.raltenex.znsign.start.Phone;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Assert;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Set-up shared by the partner pages' tests: a fresh user with their own school, its classes and orders. */
abstract class PartnerBase extends AppTest {
	protected int schoolid;
	protected PublicActivity hub;

	static String e(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/** A new logged-in user adds a school of this power in the phone's district; the hub loads it into sp.hezuoer. */
	protected PublicActivity partner(int power) throws Exception {
		loggedIn();
		schoolid = addschool(sp.player.getUserid(), "测试驾校" + newPhone(), power);
		hub = open("hezuo");
		await(() -> sp.hezuoer != null);
		return hub;
	}

	protected static int user() throws Exception {
		return server("/api?action=registe1&phone=" + newPhone() + "&password=x").getInt("userid");
	}

	protected static int addschool(int uid, String name, int power) throws Exception {
		return server("/signapi?action=addschool&userid=" + uid + "&schoolname=" + e(name) + "&schooltel=020-1&province=" + e(Phone.PROVINCE)
				+ "&city=" + e(Phone.CITY) + "&area=" + e(Phone.DISTRICT) + "&addressstr=x&power=" + power).getInt("schoolid");
	}

	protected static int addclass(int sid, String name, int price, int yongjin) throws Exception {
		return server("/signapi?action=addclass&schoolid=" + sid + "&classname=" + e(name) + "&price=" + price + "&yongjin=" + yongjin)
				.getInt("classid");
	}

	/** A new student's order: status 0 (companysign), 1 unpaid, 2 paid, 3 checked in. */
	protected static String order(int sid, int classid, int status) throws Exception {
		String q = "&userid=" + user() + "&schoolid=" + sid + "&classid=" + classid + "&username=" + e("学员") + "&phone=13700000000";
		if (status == 0) {
			return server("/signapi?action=companysign" + q).getString("ordernum");
		}
		JSONObject o = server("/signapi?action=schoolsign" + q);
		String num = o.getString("ordernum"), pay = o.getString("payInfo");
		if (status > 1) {
			server("/signapi?action=payresult&out_trade_no=" + num + "&sign=" + field(pay, "sign") + "&total_fee=" + field(pay, "total_fee"));
		}
		if (status > 2) {
			server("/signapi?action=studentsign&schoolid=" + sid + "&ordernum=" + num);
		}
		return num;
	}

	private static String field(String pay, String key) {
		Matcher m = Pattern.compile("&" + key + "=\"([^\"]*)\"").matcher(pay);
		m.find();
		return m.group(1);
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** A finger drag from (x0,y0) to (x1,y1) in steps. */
	protected static void drag(View v, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 5; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	protected Intent started() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** A PNG file as a camera or a server would hold it. */
	protected static void png(File f, int w, int h) throws Exception {
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
	}

	/** Taps a button of the bottom sheet shown last. */
	protected void sheet(int id) {
		await(() -> shadowOf(app).getLatestPopupWindow() != null && shadowOf(app).getLatestPopupWindow().isShowing());
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id).performClick();
	}

	/** The app asked with this request code; the answer is the intent it started. */
	protected static Intent asked(Activity a, int request) {
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		Assert.assertEquals(request, r.requestCode);
		return r.intent;
	}

	/** The gallery answers the request with a content Uri of a w x h picture. */
	protected static Uri gallery(Activity a, int request, int w, int h) {
		Intent asked = asked(a, request);
		Assert.assertEquals(Intent.ACTION_PICK, asked.getAction());
		Uri uri = Uri.parse("content://media/external/images/media/" + System.nanoTime());
		ShadowBitmapFactory.provideWidthAndHeightHints(uri, w, h);
		shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(uri));
		return uri;
	}

	/** The camera writes a w x h picture where the app asked (sp.photopath) and answers with no data. */
	protected void camera(Activity a, int request, int w) throws Exception {
		Intent asked = asked(a, request);
		Assert.assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.getAction());
		File f = new File(sp.photopath);
		Assert.assertEquals(Uri.fromFile(f), asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		png(f, w, w);
		shadowOf(a).receiveResult(asked, Activity.RESULT_OK, null);
	}
}
