/*
 * Covers the school info form opened from the partner hub, for adding and for editing. The add
 * test presses next with the fields filled in one at a time. Each press must show the next refusal
 * in order, and once a cropped logo is set, the school is stored and the certification page opens.
 * The edit test checks that a save without a new picture leaves the logo empty while a camera logo
 * gets an upload path, and that the server's refusals appear as toasts.
 */
package com.raltenex.znsign.partner;

import static org.junit.Assert.*;

import com.raltenex.znsign.PublicActivity;
import com.raltenex.znsign.R;

import org.json.JSONObject;
import org.junit.Test;

public class SchoolInfoTest extends PartnerTest {
	/** Add: each empty field refused, area picker, logo photo, multipart addschool, then certification. */
	@Test
	public void addSchoolFromHubWithChecksAreaAndLogo() throws Exception {
		loggedIn();
		click(hub(), R.id.hzjx_addschool);
		PublicActivity a = (PublicActivity) next();
		// msgs, fields and values line up by k. For example, at k=0 the name refusal is expected
		// and then the name is typed. k=3 is the area step, handled by the picker, and k=5 is the
		// logo refusal, whose picture is added after the loop.
		String[] msgs = { "机构名称不能为空", "客服电话不能为空", "简介不能为空", "请设置城市", "地址不能为空", "请设置头像" };
		int[] fields = { R.id.jiaxiao_name, R.id.jiaxiao_tel, R.id.jiaxiao_info, 0, R.id.jiaxiao_address };
		String[] values = { "我的驾校", "020-555", "好驾校", null, "天河路1号" };
		for (int k = 0; k < msgs.length; k++) {
			click(a, R.id.jiaxiaoinfo_next);
			assertEquals(msgs[k], dialogMessage());
			if (k == 3) {
				click(a, R.id.jiaxiao_selarea);
				pick("广东省", "广州市", "天河区");
				assertEquals("广东省 广州市 天河区", texts(a.findViewById(R.id.jiaxiao_selarealabel)).trim());
			} else if (k < 5) {
				type(a, fields[k], values[k]);
			}
		}
		click(a, R.id.jiaxiao_rz_addbtn);
		photo(a, false, plain(300));
		crop(a, plain(100));
		click(a, R.id.jiaxiaoinfo_next);
		await(a::isFinishing);
		started("hezuo_jx_renzheng");
		assertEquals("保存成功", toast());
		assertTrue(sp.isreflushhezuo);
		JSONObject s = mySchool();
		// Joins every stored field into one string so a single comparison shows the whole record;
		// the form stores power 0.
		assertEquals("我的驾校 020-555 好驾校 广东省 广州市 天河区 天河路1号 0", s.getString("schoolname") + " " + s.getString("tel") + " "
				+ s.getString("info") + " " + s.getString("province") + " " + s.getString("city") + " " + s.getString("district") + " "
				+ s.getString("address") + " " + s.getInt("power"));
		assertTrue(s.getString("logo").startsWith("upload/"));
	}

	/** Edit: GET without a picture, multipart with a camera picture, and each screen's refusal. */
	@Test
	public void editSchoolWithAndWithoutPicture() throws Exception {
		ownSchool(1);
		click(hub(), R.id.hzjx_edit);
		PublicActivity a = (PublicActivity) next();
		assertEquals("测试驾校" + uid(), texts(a.findViewById(R.id.jiaxiao_name)).trim());
		type(a, R.id.jiaxiao_name, "改名机构");
		click(a, R.id.jiaxiaoinfo_next);
		await(a::isFinishing);
		assertEquals("保存成功", toast());
		assertEquals("改名机构", mySchool().getString("schoolname"));
		// Saving without choosing a picture sends no logo, so the stored logo stays empty.
		assertEquals("", mySchool().getString("logo"));

		click(hub(), R.id.hzjx_edit);
		a = (PublicActivity) next();
		assertEquals("改名机构", texts(a.findViewById(R.id.jiaxiao_name)).trim());
		type(a, R.id.jiaxiao_address, "新地址");
		click(a, R.id.jiaxiao_rz_addbtn);
		photo(a, true, plain(300));
		crop(a, plain(100));
		click(a, R.id.jiaxiaoinfo_next);
		await(a::isFinishing);
		JSONObject s = mySchool();
		assertEquals("新地址 1", s.getString("address") + " " + s.getInt("power"));
		assertTrue(s.getString("logo").startsWith("upload/"));

		hub();
		// The loaded school's id is replaced with 1, so editschool is refused with a toast and the
		// page stays open.
		sp.hezuoer.setSchoolid(1);
		PublicActivity b = open("hezuo_jx_info", new android.content.Intent().putExtra("power", 1).putExtra("action", "editschool"));
		click(b, R.id.jiaxiaoinfo_next);
		await(() -> "机构不存在".equals(toast()));
		assertFalse(b.isFinishing());
		// The user already owns a school, so a second addschool from this form is refused as a
		// duplicate.
		PublicActivity c = open("hezuo_jx_info", new android.content.Intent().putExtra("power", 1).putExtra("action", "addschool"));
		click(c, R.id.jiaxiao_rz_addbtn);
		photo(c, false, plain(300));
		crop(c, plain(100));
		click(c, R.id.jiaxiaoinfo_next);
		await(() -> "信息已存在，请不要重复提交".equals(toast()));
	}
}
