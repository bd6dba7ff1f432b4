/*
 * Drives the user page's avatar photo sheet through a cancel, a camera shot given up, and a full
 * camera-then-crop flow, checking the request codes and where the cropped picture ends up.
 */
package com.raltenex.znsign.partner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;

import com.raltenex.znsign.R;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class PhotoFlowTest extends PartnerTest {
	/** The sheet's cancel, a camera shot given up (nothing to crop), and a camera picture cropped and routed back to the user page that asked (gallery, size check and the partner pages' routes: their own tests). */
	@Test
	public void cancelThenCameraCropRoutedToUserPage() throws Exception {
		loggedIn();
		Activity user = open("user");
		click(user, R.id.mine_avatar);
		sheet(R.id.photo_cancel);
		assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
		click(user, R.id.mine_avatar);
		sheet(R.id.photo_camer);
		// The capture request is answered with RESULT_CANCELED and no data; the next assertion
		// checks that no crop request follows.
		shadowOf(user).receiveResult(forResult(user).intent, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(user).getNextStartedActivityForResult());
		click(user, R.id.mine_avatar);
		// The camera request code is 10, and the crop that follows uses 11.
		assertEquals(10, photo(user, true, plain(320)));
		Bitmap cropped = plain(100);
		IntentForResult crop = crop(user, cropped);
		assertEquals(11, crop.requestCode);
		// The crop request points at sp.photopath, the file the camera answer wrote. The cropped
		// bitmap itself, not a copy, becomes the player's avatar.
		assertEquals(Uri.fromFile(new File(sp.photopath)), crop.intent.getData());
		assertSame(cropped, sp.player.getAvatarbit());
		await(() -> "保存成功".equals(toast()));
	}
}
