/*
 * Shared helpers for the partner-page tests. They create users, schools, classes and orders
 * straight through server requests, then drive PublicActivity pages and answer the dialogs, popup
 * sheets and camera, gallery and crop intents those pages start. A typical test calls ownSchool,
 * waits on hub until the school has loaded, and reaches each page it opens through next or page.
 * Photo flows must run in order: sheet finds the showing popup, photo answers the capture or pick
 * request, and crop answers the crop request that follows. The region pickers read area.db, which
 * areaDb copies before each test.
 */
package com.raltenex.znsign.partner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.raltenex.znsign.AppTest;
import com.raltenex.znsign.PublicActivity;
import com.raltenex.znsign.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

/** Partner pages: a fresh user with a school of their own, its classes and orders, and photos as a phone returns them (a gallery picture's size from ShadowBitmapFactory hints). */
abstract class PartnerTest extends AppTest {
	/** area.db where MainActivity puts it, for the region pickers. */
	@Before
	public void areaDb() throws Exception {
		// The database goes under sp.data_path. mkdirs creates the folder on a first run. The
		// exists check keeps a copy left by an earlier test, and it is also needed because
		// Files.copy without REPLACE_EXISTING throws when the target is already there.
		File db = new File(sp.data_path, "area.db");
		db.getParentFile().mkdirs();
		if (!db.exists())
			Files.copy(app.getAssets().open("area.db"), db.toPath());
	}

	/**
	 * Names and regions are Chinese, so they must be UTF-8 percent-encoded before going into a
	 * query string. Spaces become '+'.
	 */
	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/**
	 * Needs a logged-in sp.player, otherwise this throws NullPointerException; ownSchool calls
	 * loggedIn first for that reason.
	 */
	int uid() {
		return sp.player.getUserid();
	}

	/** A new user on the server; their id. */
	static int user() {
		// optInt gives 0 instead of throwing when the reply has no userid, so a failed
		// registration shows up later as user 0.
		return server("/api?action=registe1&phone=" + newPhone() + "&password=x").optInt("userid");
	}

	/**
	 * Phone, info and region are fixed; only the name and power vary. optInt yields 0 when the
	 * reply carries no schoolid.
	 */
	static int addschool(int uid, String name, int power) {
		return server("/signapi?action=addschool&userid=" + uid + "&schoolname=" + enc(name) + "&schooltel=020123&schoolinfo=info&province="
				+ enc("广东省") + "&city=" + enc("广州市") + "&area=" + enc("天河区") + "&addressstr=road&power=" + power).optInt("schoolid");
	}

	/** Logs in a fresh user and gives them a school of this power; its id. */
	int ownSchool(int power) {
		loggedIn();
		// Adding the user id to the name gives every fresh user's school a different name.
		return addschool(uid(), "测试驾校" + uid(), power);
	}

	static int addclass(int school, String name, int price, int yongjin) {
		// Returns the new classid, or 0 if the reply has none.
		return server("/signapi?action=addclass&schoolid=" + school + "&classname=" + enc(name) + "&price=" + price + "&yongjin=" + yongjin)
				.optInt("classid");
	}

	/** A new student's order: status 0 (companysign), 1 unpaid, 2 paid, 3 checked in. */
	static String order(int school, int classid, int status) throws Exception {
		// Each call registers a new user through user(), so every order belongs to a different
		// student. q is shared by both sign actions.
		String q = "&userid=" + user() + "&schoolid=" + school + "&classid=" + classid + "&username=" + enc("学员") + "&phone=13700000000";
		// Status 0 stops after companysign and never touches payment.
		if (status == 0)
			return server("/signapi?action=companysign" + q).getString("ordernum");
		// schoolsign answers with the order number and a payInfo string; the payment call below
		// needs values taken from that string.
		JSONObject o = server("/signapi?action=schoolsign" + q);
		String num = o.getString("ordernum"), pay = o.getString("payInfo");
		// Statuses build on each other. For example, order(s, c, 3) makes four server calls:
		// register, schoolsign, payresult with the sign and total_fee read from payInfo, then
		// studentsign.
		if (status > 1)
			server("/signapi?action=payresult&out_trade_no=" + num + "&sign=" + field(pay, "sign") + "&total_fee=" + field(pay, "total_fee"));
		if (status > 2)
			server("/signapi?action=studentsign&schoolid=" + school + "&ordernum=" + num);
		return num;
	}

	/**
	 * Finds the first &key="value" pair in payInfo and returns the text between the quotes; a
	 * payInfo containing &sign="abc" gives abc for key sign. When the key is absent, find fails
	 * and group(1) throws IllegalStateException.
	 */
	private static String field(String pay, String key) {
		Matcher m = Pattern.compile("&" + key + "=\"([^\"]*)\"").matcher(pay);
		m.find();
		return m.group(1);
	}

	JSONObject mySchool() {
		// optJSONObject gives null when the user has no school.
		return server("/signapi?action=getmyschool&userid=" + uid()).optJSONObject("school");
	}

	/** The partner hub, once it has loaded the user's school or found none. */
	PublicActivity hub() {
		// Waits until either sp.hezuoer is filled or the no-school view shows, so a test's next
		// click lands on a hub that has finished loading.
		PublicActivity a = open("hezuo");
		await(() -> sp.hezuoer != null || a.findViewById(R.id.hzjx_none).getVisibility() == View.VISIBLE);
		return a;
	}

	/** The page the app started last, under the test's control. */
	ActivityController<PublicActivity> page() {
		// Builds the page from the intent the app started last and runs it through setup. With no
		// intent left in the queue there is nothing to build from.
		return Robolectric.buildActivity(PublicActivity.class, shadowOf(app).getNextStartedActivity()).setup();
	}

	/** Taps the row starting with each name in the list dialog shown last, one after another. */
	static void pick(String... names) {
		// Waits before each name because tapping a row can open the next level's list. For
		// example, pick("广东省", "广州市", "天河区") answers three dialogs in turn.
		for (String name : names) {
			await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
			row((ViewGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.picker_listview), name).performClick();
		}
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** A finger drag from (x0,y0) to (x1,y1) in steps. */
	static void drag(View v, float x0, float y0, float x1, float y1) {
		// Sends DOWN at t, five MOVEs 20 ms apart, each covering a fifth of the way, then UP at
		// t+120. For a drag from x=290 to x=10, the moves land at 234, 178, 122, 66 and 10.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 5; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	static Bitmap qr(String text, int size) throws Exception {
		// Each set cell of the matrix becomes an opaque black pixel and every other cell an opaque
		// white one, on a square of size by size.
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
		Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < size; y++)
			for (int x = 0; x < size; x++)
				b.setPixel(x, y, m.get(x, y) ? 0xff000000 : 0xffffffff);
		return b;
	}

	static Bitmap plain(int size) {
		// A single-colour square; tests use only its size, checking the width the app kept.
		Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff3366cc);
		return b;
	}

	/**
	 * Encodes the bitmap as PNG bytes; the camera answer writes these bytes to the file the app
	 * asked for.
	 */
	static byte[] png(Bitmap b) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Taps a button of the bottom sheet shown last. */
	void sheet(int id) {
		// Waits for the latest popup window to be showing, then clicks the button with this id
		// inside its content view.
		await(() -> shadowOf(app).getLatestPopupWindow() != null && shadowOf(app).getLatestPopupWindow().isShowing());
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id).performClick();
	}

	/** Taps the photo sheet's gallery or camera button and answers with this picture as the phone would; the request code. */
	int photo(Activity a, boolean camera, Bitmap pic) throws Exception {
		// Camera ids and gallery ids map to the two buttons of the same photo sheet. The started
		// intent's action is checked against the choice.
		sheet(camera ? R.id.photo_camer : R.id.photo_pic);
		IntentForResult r = forResult(a);
		assertEquals(camera ? MediaStore.ACTION_IMAGE_CAPTURE : Intent.ACTION_PICK, r.intent.getAction());
		Intent data = null;
		if (camera) {
			// The camera answer carries no data: the picture is written to the file named in the
			// capture intent's EXTRA_OUTPUT, and the app reads it from there.
			Files.write(new File(((Uri) r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), png(pic));
		} else {
			// nanoTime gives every gallery answer its own Uri. The size hints make bitmap decoding
			// of that Uri report the picture's width and height, which is what the app sees of the
			// picture.
			Uri uri = Uri.parse("content://media/external/images/media/" + System.nanoTime());
			ShadowBitmapFactory.provideWidthAndHeightHints(uri, pic.getWidth(), pic.getHeight());
			data = new Intent().setData(uri);
		}
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, data);
		// The request code lets tests check which page asked, for example 10 on the user page and
		// 6 or 7 on the pictures page.
		return r.requestCode;
	}

	static IntentForResult forResult(Activity a) {
		IntentForResult r;
		// Skips started intents whose request code is negative, so only a real request for a
		// result is answered. When the queue runs empty first, r is null and reading requestCode
		// throws NullPointerException.
		do
			r = shadowOf(a).getNextStartedActivityForResult();
		while (r.requestCode < 0);
		return r;
	}

	/** Answers the crop the app asked for with this picture; what it asked. */
	static IntentForResult crop(Activity a, Bitmap pic) {
		IntentForResult r = forResult(a);
		assertEquals("com.android.camera.action.CROP", r.intent.getAction());
		// The cropped picture goes back as the data extra of a RESULT_OK answer, the same bitmap
		// object the test passed in.
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("data", pic));
		return r;
	}
}
