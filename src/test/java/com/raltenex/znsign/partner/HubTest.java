/*
 * Robolectric tests of the partner hub. Without a school it offers to add a school or an agency
 * and reloads only when sp.isreflushhezuo is set. With a school it opens each section's page,
 * fills sp.piclistarr and checks an order in from a QR code picture.
 */
package com.raltenex.znsign.partner;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;

import com.raltenex.znsign.PublicActivity;
import com.raltenex.znsign.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class HubTest extends PartnerTest {
	/** Without a school: main page's partner button, add school or agency, reload on isreflushhezuo. */
	@Test
	public void withoutSchoolOffersAddAndReloadsWhenFlagged() {
		loggedIn();
		click(open("main"), R.id.hezuo);
		ActivityController<PublicActivity> c = page();
		PublicActivity a = c.get();
		await(() -> a.findViewById(R.id.hzjx_none).getVisibility() == View.VISIBLE);
		assertNull(sp.hezuoer);
		// power 0 is the add-school button and 1 the add-agency button; both open the info page
		// with action addschool.
		for (int power = 0; power < 2; power++) {
			click(a, power == 0 ? R.id.hzjx_addschool : R.id.hzjx_addagency);
			Intent i = started("hezuo_jx_info");
			assertEquals(power, i.getIntExtra("power", -1));
			assertEquals("addschool", i.getStringExtra("action"));
		}
		addschool(uid(), "新驾校", 0);
		// A resume alone keeps the no-school view even after a school exists on the server; only
		// the flag makes it reload.
		c.pause().resume();
		settle(300);
		assertEquals(View.VISIBLE, a.findViewById(R.id.hzjx_none).getVisibility());
		sp.isreflushhezuo = true;
		c.pause().resume();
		await(() -> sp.hezuoer != null);
		assertEquals("新驾校", texts(a.findViewById(R.id.hzjx_name)).trim());
		assertTrue(texts(a.findViewById(R.id.hzjx_status)).contains("驾校"));
	}

	/** With a school: every button's page, pictures list, and check-in by order QR code. */
	@Test
	public void withSchoolOpensPagesAndChecksInByQrCode() throws Exception {
		int school = ownSchool(1);
		String[] pics = server("/signapi?action=uploadschoolpiclist&userid=" + uid() + "&schoolid=" + school, png(plain(50)), png(plain(50)))
				.optString("piclist").split(",");
		PublicActivity a = hub();
		assertTrue(texts(a.findViewById(R.id.hzjx_main)).contains("代理机构  认证状态：未认证"));
		click(a, R.id.hzjx_edit);
		Intent i = started("hezuo_jx_info");
		assertEquals("editschool", i.getStringExtra("action"));
		assertEquals(1, i.getIntExtra("power", -1));
		int[] ids = { R.id.hzjx_renzheng, R.id.hzjx_class, R.id.hzjx_student, R.id.hzjx_money, R.id.hzjx_help, R.id.hzjx_pics };
		String[] kinds = { "hezuo_jx_renzheng", "hz_class", "hz_xueyuan", "hz_money", "help", "piclistview" };
		for (int k = 0; k < ids.length; k++) {
			click(a, ids[k]);
			started(kinds[k]);
		}
		// Each of the two uploaded pictures is listed with its server path and the full address
		// built from service_url.
		assertEquals(2, sp.piclistarr.size());
		assertEquals(pics[1], sp.piclistarr.get(1).getServiceurl());
		assertEquals(app.getString(R.string.service_url) + "/" + pics[0], sp.piclistarr.get(0).getNeturl());

		click(a, R.id.hzjx_checkin);
		// photo returns 12 for the gallery and 13 for the camera, and both crops use 14. The
		// number after the QR text's prefix becomes the ordernum extra.
		assertEquals(12, photo(a, false, qr("zuonu_ordernum:20240101000042", 300)));
		assertEquals(14, crop(a, qr("zuonu_ordernum:20240101000042", 200)).requestCode);
		assertEquals("20240101000042", started("hezuo_result").getStringExtra("ordernum"));
		click(a, R.id.hzjx_checkin);
		assertEquals(13, photo(a, true, plain(300)));
		assertEquals(14, crop(a, plain(200)).requestCode);
		// A picture without an order code shows a dialog and starts no activity.
		assertEquals("未识别到订单二维码，请重新拍摄", dialogMessage());
		started(null);
	}
}
