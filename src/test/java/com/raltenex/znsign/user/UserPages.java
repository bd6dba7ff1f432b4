package com.raltenex.znsign.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltenex.znsign.AppTest;
import com.raltenex.znsign.PublicActivity;
import com.raltenex.znsign.R;

import org.robolectric.shadows.ShadowToast;

/** Shared steps of the user-side tests. */
abstract class UserPages extends AppTest {
	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	static void toastIs(String text) {
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static void dialogIs(String text) {
		await(() -> text.equals(dialogMessage()));
	}

	Intent started(String kind) {
		shadowOf(Looper.getMainLooper()).idle();
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(kind, i == null ? null : i.getStringExtra("kind"));
		return i;
	}

	static View row(Activity a, int list, String text) {
		return row((ViewGroup) a.findViewById(list), text);
	}

	static View row(ViewGroup g, String text) {
		View[] found = new View[1];
		await(() -> {
			for (int i = 0; i < g.getChildCount(); i++) {
				if (texts(g.getChildAt(i)).contains(text)) {
					found[0] = g.getChildAt(i);
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	static void showsPicture(Activity a, int id, int w) {
		ImageView v = a.findViewById(id);
		await(() -> v.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() == w);
	}

	PublicActivity main(String province, String city, String area) {
		sp.selprovince = province;
		sp.selcity = city;
		sp.selarea = area;
		return open("main");
	}

	PublicActivity schoolPage(String name) {
		row(main("广东省", "广州市", ""), R.id.schoollist, name).performClick();
		return (PublicActivity) next();
	}
}
