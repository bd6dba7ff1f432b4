package com.raltenex.znsign.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.raltenex.znsign.R;

import java.io.File;

import org.junit.Test;

public class PhotoFlowTest extends PartnerBase {
	private final Bitmap cropped = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);

	/** The crop was asked for this picture with this request code; it answers with the cropped bitmap. */
	private void crop(Activity a, int request, Uri picture) {
		Intent crop = asked(a, request);
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(picture, crop.getData());
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
	}

	private int shown(Activity a, int id) {
		return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void sourceSizeCheckCropAndRoutingToThePageThatAsked() throws Exception {
		partner(0);
		click(hub, R.id.hzjx_checkin);
		sheet(R.id.photo_cancel);
		assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
		click(hub, R.id.hzjx_checkin);
		sheet(R.id.photo_camer);
		camera(hub, 13, 300);
		crop(hub, 14, Uri.fromFile(new File(sp.photopath)));
		assertEquals("未识别到订单二维码，请重新拍摄", dialogMessage());

		Activity info = open("hezuo_jx_info", new Intent().putExtra("power", 0).putExtra("action", "editschool"));
		click(info, R.id.jiaxiao_rz_addbtn);
		sheet(R.id.photo_pic);
		gallery(info, 0, 300, 150);
		assertEquals("图片尺寸太小，无法裁减", dialogMessage());
		assertNull(shadowOf(info).getNextStartedActivityForResult());
		click(info, R.id.jiaxiao_rz_addbtn);
		sheet(R.id.photo_pic);
		crop(info, 2, gallery(info, 0, 300, 200));
		assertEquals(100, shown(info, R.id.jiaxiao_rz_addbtn));

		Activity user = open("user");
		click(user, R.id.mine_avatar);
		sheet(R.id.photo_camer);
		camera(user, 10, 320);
		crop(user, 11, Uri.fromFile(new File(sp.photopath)));
		assertSame(cropped, sp.player.getAvatarbit());
		await(() -> "保存成功".equals(toast()));

		Activity rz = open("hezuo_jx_renzheng");
		click(rz, R.id.jiaxiao_rz_addbtn);
		sheet(R.id.photo_pic);
		gallery(rz, 3, 320, 240);
		assertEquals(320, shown(rz, R.id.jiaxiao_rz_addbtn));
		click(rz, R.id.jiaxiao_rz_addbtn);
		sheet(R.id.photo_camer);
		camera(rz, 4, 260);
		assertEquals(260, shown(rz, R.id.jiaxiao_rz_addbtn));
		assertNull(shadowOf(rz).getNextStartedActivityForResult());
	}
}
