package com.raltenex.znsign.user;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.raltenex.znsign.AppTest;
import com.raltenex.znsign.PublicActivity;
import com.raltenex.znsign.R;

import org.robolectric.shadows.ShadowToast;

/** Shared steps of the user-side tests. */
abstract class UserPages extends AppTest {
	static void toastIs(String text) {
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static void dialogIs(String text) {
		await(() -> text.equals(dialogMessage()));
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
