/*
 * Robolectric test of a partner's bank certification form. It triggers each empty-field refusal in
 * field order, adds a record with a gallery picture, and has a duplicate add from a second open
 * copy refused. It then edits the record with a camera picture. page opens the form from the hub
 * and keeps pressing save until the sync refusal stops showing.
 */
package com.raltenex.znsign.partner;

import static org.junit.Assert.*;

import android.content.DialogInterface;

import com.raltenex.znsign.PublicActivity;
import com.raltenex.znsign.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class CertificationTest extends PartnerTest {
	/**
	 * Field ids in the order the form checks them, matched by index to the messages and values
	 * below.
	 */
	static final int[] FIELDS = { R.id.jx_rz_cardname, R.id.jx_rz_bank, R.id.jx_rz_bankarea, R.id.jx_rz_bankname, R.id.jx_rz_cardcode };

	PublicActivity page(PublicActivity hub) {
		click(hub, R.id.hzjx_renzheng);
		PublicActivity a = (PublicActivity) next();
		// Pressing save serves as a readiness check: the form gives the sync refusal until its
		// server data has arrived, so the loop ends on the first other reply.
		await(() -> {
			click(a, R.id.jx_rz_surebtn);
			return !"您尚未同步服务器，请重新登录".equals(dialogMessage());
		});
		return a;
	}

	void submit(PublicActivity a) {
		click(a, R.id.jx_rz_surebtn);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** login_rz, the info button's rzshuoming.html page, each empty field, gallery picture without crop, addrenzheng; a second add refused; edit with a camera picture. */
	@Test
	public void addThenEditCertification() throws Exception {
		ownSchool(0);
		// twin is opened before any add, so it still submits as a new record and is refused as a
		// duplicate.
		PublicActivity hub = hub(), a = page(hub), twin = page(hub);
		click(a, R.id.jiaxiao_rz_imginfo);
		started("webfile");
		assertTrue(sp.webfilestr.endsWith("rzshuoming.html"));
		String[] msgs = { "账号名称不能为空", "开户银行不能为空", "开户行所在地不能为空", "开户行支行名称不能为空", "银行卡号不能为空" };
		String[] values = { "张三", "工商银行", "广州", "天河支行", "6222000011112222" };
		// Each press shows the next field's message; then that field is filled in both copies.
		for (int k = 0; k < 5; k++) {
			click(a, R.id.jx_rz_surebtn);
			assertEquals(msgs[k], dialogMessage());
			type(a, FIELDS[k], values[k]);
			type(twin, FIELDS[k], values[k]);
		}
		click(a, R.id.jiaxiao_rz_addbtn);
		// photo returns the request code, 3 for the gallery here and 4 for the camera in the edit
		// below.
		assertEquals(3, photo(a, false, plain(300)));
		submit(a);
		await(a::isFinishing);
		assertEquals("保存成功,我们会尽快审核", toast());
		JSONObject rz = server("/signapi?action=login_rz&userid=" + uid()).getJSONObject("renzheng");
		assertEquals("张三 工商银行 广州 天河支行 6222000011112222", rz.getString("cardname") + " " + rz.getString("bank") + " "
				+ rz.getString("bankarea") + " " + rz.getString("bankname") + " " + rz.getString("cardcode"));
		String pic = rz.getString("renzhengpic");
		assertTrue(pic.startsWith("upload/"));
		assertEquals("认证审核中", mySchool().getString("rzmsg"));
		submit(twin);
		await(() -> "信息已存在，请不要重复提交".equals(toast()));

		PublicActivity b = page(hub);
		assertEquals("天河支行", texts(b.findViewById(R.id.jx_rz_bankname)).trim());
		type(b, R.id.jx_rz_cardcode, "6222999988887777");
		click(b, R.id.jiaxiao_rz_addbtn);
		assertEquals(4, photo(b, true, plain(300)));
		submit(b);
		await(b::isFinishing);
		assertEquals("修改成功,我们会尽快审核", toast());
		rz = server("/signapi?action=login_rz&userid=" + uid()).getJSONObject("renzheng");
		assertEquals("6222999988887777 张三", rz.getString("cardcode") + " " + rz.getString("cardname"));
		assertNotEquals(pic, rz.getString("renzhengpic"));
	}
}
