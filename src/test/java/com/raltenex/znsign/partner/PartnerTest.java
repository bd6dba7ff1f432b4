package com.raltenex.znsign.partner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

/** Partner pages: a fresh user with a school of their own, and photos as a phone returns them (legacy graphics: a gallery picture's size comes from ShadowBitmapFactory hints). */
@GraphicsMode(GraphicsMode.Mode.LEGACY)
abstract class PartnerTest extends AppTest {
	static final String Q = "&province=" + enc("广东省") + "&city=" + enc("广州市") + "&area=" + enc("天河区");

	static String enc(String s) {
		try {
			return URLEncoder.encode(s, "utf-8");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	int uid() {
		return sp.player.getUserid();
	}

	/** Logs in a fresh user and gives them a school of this power; its id. */
	int ownSchool(int power) {
		loggedIn();
		return server("/signapi?action=addschool&userid=" + uid() + "&schoolname=" + enc("测试驾校" + uid()) + "&schooltel=020123&schoolinfo=info"
				+ Q + "&addressstr=road&power=" + power).optInt("schoolid");
	}

	JSONObject mySchool() {
		return server("/signapi?action=getmyschool&userid=" + uid()).optJSONObject("school");
	}

	PublicActivity hub() {
		PublicActivity a = open("hezuo");
		await(() -> sp.hezuoer != null || a.findViewById(R.id.hzjx_none).getVisibility() == View.VISIBLE);
		return a;
	}

	/** The page the app started last, under the test's control. */
	ActivityController<PublicActivity> page() {
		return Robolectric.buildActivity(PublicActivity.class, shadowOf(app).getNextStartedActivity()).setup();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** Taps the region picker's rows with these names, one level after another. */
	void pick(String... names) throws Exception {
		File db = new File(sp.data_path, "area.db");
		if (!db.exists()) {
			db.getParentFile().mkdirs();
			Files.copy(app.getAssets().open("area.db"), db.toPath());
		}
		for (String name : names) {
			ViewGroup rows = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.picker_listview);
			for (int i = 0; i < rows.getChildCount(); i++)
				if (texts(rows.getChildAt(i)).trim().equals(name))
					rows.getChildAt(i).performClick();
		}
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The kind of the page the app started last, or null. */
	String started() {
		Intent i = shadowOf(app).getNextStartedActivity();
		return i == null ? null : i.getStringExtra("kind");
	}

	static Bitmap qr(String text, int size) {
		try {
			BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
			Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			for (int y = 0; y < size; y++)
				for (int x = 0; x < size; x++)
					b.setPixel(x, y, m.get(x, y) ? 0xff000000 : 0xffffffff);
			return b;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static Bitmap plain(int size) {
		Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff3366cc);
		return b;
	}

	static byte[] png(Bitmap b) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Taps the photo sheet's gallery or camera button, returns this picture as the phone would; the request code. */
	int photo(PublicActivity a, boolean camera, Bitmap pic) throws Exception {
		View sheet = shadowOf(app).getLatestPopupWindow().getContentView();
		sheet.findViewById(camera ? R.id.photo_camer : R.id.photo_pic).performClick();
		IntentForResult r = forResult(a);
		Intent data = null;
		if (camera) {
			try (FileOutputStream out = new FileOutputStream(sp.photopath)) {
				out.write(png(pic));
			}
		} else {
			Uri uri = Uri.parse("content://media/external/images/media/" + System.nanoTime());
			ShadowBitmapFactory.provideWidthAndHeightHints(uri, pic.getWidth(), pic.getHeight());
			data = new Intent().setData(uri);
		}
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, data);
		return r.requestCode;
	}

	static IntentForResult forResult(Activity a) {
		IntentForResult r;
		do
			r = shadowOf(a).getNextStartedActivityForResult();
		while (r.requestCode < 0);
		return r;
	}

	/** Answers the crop the app asked for with this picture; the crop's request code. */
	int crop(PublicActivity a, Bitmap pic) {
		IntentForResult r = forResult(a);
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("data", pic));
		return r.requestCode;
	}
}
