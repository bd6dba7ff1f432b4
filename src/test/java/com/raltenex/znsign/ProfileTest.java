/*
 * Robolectric tests of the user's message list and the phone and address forms, checking each
 * screen against the server's user info or the local msg_table. phoneAndAddress saves an address
 * twice. The first time there is no last known location, so the area is picked by hand from
 * area.db. The second time comes after Phone.prepare(true), when the area label is expected to
 * fill itself.
 */
package com.raltenex.znsign;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.raltenex.znsign.common.HandlerInfoSql;
import com.raltenex.znsign.start.Phone;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ProfileTest extends AppTest {

	/** System and personal messages from getmsg, kept in msg_table. */
	@Test
	public void messages() throws Exception {
		loggedIn();
		// Marking the order paid on the server gives the message page a personal message that
		// names its number.
		String num = OrdersTest.sign("schoolsign", sp.player.getUserid(), 1, 1);
		OrderInfoTest.paidOnServer(sp.player.getUserid(), num);
		Activity a = open("msg");
		View list = a.findViewById(R.id.notice_listview);
		await(() -> texts(list).contains("系统通知\n"));
		a.findViewById(R.id.notice_tab1).performClick();
		await(() -> texts(list).contains("订单号 " + num));
		// After switching tabs the list holds only the other kind of message, so the system title
		// line must be gone.
		assertFalse(texts(list).contains("系统通知\n"));
		HandlerInfoSql his = new HandlerInfoSql(sp.data_path);
		assertTrue(his.getmsg("select * from msg_table where type=? and content like ?", new String[] { "person", "%" + num + "%" }).size() > 0);
		assertTrue(his.getmsg("select * from msg_table where type=? and title=?", new String[] { "system", "系统通知" }).size() > 0);
	}

	private Activity fromUserCentre(int id) {
		open("user").findViewById(id).performClick();
		return next();
	}

	private JSONObject userinfo() throws Exception {
		return server("/api?action=getuserinfo&userid=" + sp.player.getUserid()).getJSONObject("userinfo");
	}

	/**
	 * A non-null refusal must be the shown dialog message. Null means success, which needs both
	 * the page finishing and the latest toast matching.
	 */
	private static void save(Activity a, String text, String refusal) {
		((EditText) a.findViewById(R.id.address_info)).setText(text);
		a.findViewById(R.id.address_surebtn).performClick();
		if (refusal != null) {
			assertEquals(refusal, dialogMessage());
		} else {
			await(() -> a.isFinishing() && "保存成功".equals(ShadowToast.getTextOfLatestToast()));
		}
	}

	/**
	 * Clicks every row of the latest dialog's picker whose label equals name. A name that is not
	 * found clicks nothing and fails only at a later assertion.
	 */
	private static void pick(String name) {
		ViewGroup items = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.picker_listview);
		for (int i = 0; i < items.getChildCount(); i++) {
			if (name.equals(((TextView) items.getChildAt(i).findViewById(R.id.item_sel_txt)).getText().toString())) {
				items.getChildAt(i).performClick();
			}
		}
	}

	/** Phone and address: the checks, the area picker without a fix, the located place with one. */
	@Test
	public void phoneAndAddress() throws Exception {
		String phone = loggedIn();
		open("user");
		await(() -> sp.player.getUserinfo() != null);
		Activity p = fromUserCentre(R.id.mine_phone);
		assertEquals(phone, ((EditText) p.findViewById(R.id.address_info)).getText().toString());
		save(p, "", "电话不能为空");
		save(p, "020-88886666", null);
		assertEquals("020-88886666", userinfo().getString("phone"));

		// The picker reads area.db, so it is copied from assets when it is missing or when
		// area_table is empty.
		File db = new File(sp.data_path, "area.db");
		if (!db.exists() || new HandlerInfoSql(sp.data_path).getarea("select * from area_table", null).isEmpty()) {
			try (InputStream in = app.getAssets().open("area.db")) {
				Files.copy(in, db.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// With no last known GPS location the page has no place, so saving must first ask for an
		// area.
		shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		Activity a = fromUserCentre(R.id.mine_address);
		settle(300);
		save(a, "文三路1号", "请选择行政区域");
		a.findViewById(R.id.setaddress_areabtn).performClick();
		pick("浙江省");
		pick("杭州市");
		pick("西湖区");
		assertEquals("浙江省 杭州市 西湖区", ((TextView) a.findViewById(R.id.setaddress_arealabel)).getText().toString());
		save(a, "文三路1号", null);
		// The server stores the area parts and the street separately; joined without spaces they
		// must match what was picked.
		assertEquals("浙江省杭州市西湖区文三路1号", userinfo().getString("province") + userinfo().getString("city")
				+ userinfo().getString("area") + userinfo().getString("address"));

		Phone.prepare(true);
		Activity b = fromUserCentre(R.id.mine_address);
		TextView label = b.findViewById(R.id.setaddress_arealabel);
		await(() -> label.getText().toString().equals("广东省 广州市 天河区"));
		assertEquals("文三路1号", ((EditText) b.findViewById(R.id.address_info)).getText().toString());
		// An empty street is refused even while the located area is shown, and sp.selcity holds
		// the located city.
		save(b, "", "地址不能为空");
		assertEquals("广州市", sp.selcity);
	}
}
