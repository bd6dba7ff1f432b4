/*
 * Robolectric tests of the user centre page: the extras each row's click starts an activity with,
 * the login prompt when logged out, and the avatar flow. That flow runs from the gallery pick
 * through the size check, crop and upload, to the avatar showing after a fresh login. Clicks are
 * checked through the intents Robolectric records as started for result.
 */
package com.raltenex.znsign;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class UserCentreTest extends AppTest {

	/**
	 * Clicks the view, runs settle(0), and returns the intent of the next activity started for
	 * result.
	 */
	private Intent clicked(Activity a, int id) {
		a.findViewById(id).performClick();
		settle(0);
		return shadowOf(a).getNextStartedActivityForResult().intent;
	}

	private String kindAfterClick(Activity a, int id) {
		Intent i = clicked(a, id);
		// Joins the kind extra with the status extra, which is -1 when absent; kind "order" with
		// status 2 gives "order2".
		return i.getStringExtra("kind") + i.getIntExtra("status", -1);
	}

	private IntentForResult pickFromGallery(Activity a, int side) {
		a.findViewById(R.id.mine_avatar).performClick();
		PopupWindow pw = shadowOf(app).getLatestPopupWindow();
		pw.getContentView().findViewById(R.id.photo_pic).performClick();
		IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The side sets both the content URI and the bitmap's width and height hints, so the app
		// reads a square image of that size. The method returns the crop request, or null when
		// none was started.
		Uri uri = Uri.parse("content://media/external/images/media/" + side);
		ShadowBitmapFactory.provideWidthAndHeightHints(uri, side, side);
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
		return shadowOf(a).getNextStartedActivityForResult();
	}

	/** Info, links, avatar picked, cropped, uploaded and shown after the next login. */
	@Test
	public void userCentre() throws Exception {
		String phone = loggedIn();
		PublicActivity a = open("user");
		await(() -> sp.player.getUserinfo() != null);
		assertEquals(phone, sp.player.getUserinfo().getPhone());
		assertEquals("order0", kindAfterClick(a, R.id.mine_allorder));
		assertEquals("order1", kindAfterClick(a, R.id.mine_unorder));
		assertEquals("order2", kindAfterClick(a, R.id.mine_hasorder));
		assertEquals("msg-1", kindAfterClick(a, R.id.mine_msg));
		assertEquals("set_phone-1", kindAfterClick(a, R.id.mine_phone));
		assertEquals("set_address-1", kindAfterClick(a, R.id.mine_address));
		assertEquals("setting-1", kindAfterClick(a, R.id.mine_setting));
		// The coupon row is checked by building the started PublicActivity and reading its header.
		Activity coupons = Robolectric.buildActivity(PublicActivity.class, clicked(a, R.id.mine_youhuiquan)).setup().get();
		assertEquals("优惠券", ((TextView) coupons.findViewById(R.id.zuonu_hometxt)).getText().toString());

		// A 120-pixel picture starts no crop and is refused with a dialog, while a 300-pixel one
		// goes on to crop.
		assertNull(pickFromGallery(a, 120));
		assertEquals("图片尺寸太小，无法裁减", dialogMessage());
		IntentForResult crop = pickFromGallery(a, 300);
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
		await(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
		// A fresh login1 reply shows the avatar path the server stored, which must be an upload
		// path.
		String avatar = server("/api?action=login1&username=" + phone + "&password="
				+ com.raltenex.library.common.Utils.string2MD5("secret1")).getJSONObject("player").optString("avator");
		assertTrue(avatar.startsWith("upload/"));
		// Clearing the player makes loginAgain load the player, avatar included, from the server.
		sp.player = null;
		loginAgain(phone);
		assertEquals(avatar, sp.player.getAvatar());
		open("user");
		await(() -> sp.player.getAvatarbit() != null);
	}

	/**
	 * Logs in through sp.handlerlogin with the same hashed password and waits until a player is
	 * set.
	 */
	private void loginAgain(String phone) {
		sp.handlerlogin(app.getString(R.string.service_url) + "/api?action=login1&username=" + phone + "&password="
				+ com.raltenex.library.common.Utils.string2MD5("secret1"), app);
		await(() -> sp.player != null);
	}

	/** Logged out, links ask to log in and the avatar opens the login page. */
	@Test
	public void loggedOutAsksToLogin() {
		PublicActivity a = open("user");
		a.findViewById(R.id.mine_allorder).performClick();
		assertEquals("您尚未登陆，是否现在登陆?", dialogMessage());
		// Before the dialog is confirmed, no activity has been started.
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		settle(0);
		assertEquals("login", shadowOf(a).getNextStartedActivityForResult().intent.getStringExtra("kind"));
		assertEquals("login-1", kindAfterClick(a, R.id.mine_avatar));
	}
}
