/*
 * Robolectric test of handing an agency's order to a school and class, walking every refusal the
 * form gives, in order. tap clicks a view and, when given text, waits for that toast; choose picks
 * a school and then a class through the pickers.
 */
package com.raltenex.znsign.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.raltenex.znsign.R;
import com.raltenex.znsign.obj.ObjOrderlist;

import org.json.JSONObject;
import org.junit.Test;

public class AddToSchoolTest extends PartnerTest {
	private Activity page;

	private void tap(int id, String expect) {
		click(page, id);
		if (expect != null) {
			await(() -> expect.equals(toast()));
		}
	}

	private void choose(String school, String clazz) {
		tap(R.id.has_schoolbtn, null);
		pick(school);
		tap(R.id.has_classbtn, null);
		pick(clazz);
	}

	/** An agency's order from its order page to a school and class, with each refusal on the way. */
	@Test
	public void agencyOrderGoesToASchoolAndClass() throws Exception {
		int own = ownSchool(1);
		hub();
		String school = "目标驾校" + newPhone(), empty = "空驾校" + newPhone();
		int target = addschool(user(), school, 0);
		addschool(user(), empty, 0);
		int gone = addclass(target, "将删班", 3000, 150);
		String num = order(own, 0, 0);
		sp.currentorderlist = new ObjOrderlist();
		sp.currentorderlist.setOrdernum(num);
		Activity info = open("orderinfo");
		await(() -> "递交驾校".equals(text(info, R.id.oi_handlerbtn)));
		click(info, R.id.oi_handlerbtn);
		page = next();
		assertEquals("广东省 广州市 天河区", text(page, R.id.has_arealabel));
		tap(R.id.has_btn, "请选择学校");
		tap(R.id.has_classbtn, "请先选择学校");

		// An area outside the partner's region is refused, and the school list for it has no
		// school.
		tap(R.id.has_areabtn, null);
		pick("湖北省", "武汉市", "武昌区");
		assertEquals("您选择的行政区域不在您的辖区", toast());
		tap(R.id.has_schoolbtn, "您所在区域没有合作驾校，请联系当地驾校");
		tap(R.id.has_areabtn, null);
		pick("广东省", "广州市", "天河区");
		tap(R.id.has_schoolbtn, null);
		pick(empty);
		tap(R.id.has_btn, "请选择课程");
		tap(R.id.has_classbtn, "该驾校尚未发布课程，请联系该驾校");

		choose(school, "将删班");
		assertEquals("驾校返俑：150.0元", text(page, R.id.has_yongjin));
		// Deleting the chosen class on the server after it was picked makes the submit fail.
		server("/signapi?action=delclass&classid=" + gone + "&schoolid=" + target);
		tap(R.id.has_btn, "课程不存在");
		int c = addclass(target, "新班", 3200, 160);
		choose(school, "新班");
		// Switching to the empty school clears the class choice, so submit asks for a class again.
		tap(R.id.has_schoolbtn, null);
		pick(empty);
		tap(R.id.has_btn, "请选择课程");
		choose(school, "新班");
		tap(R.id.has_btn, "递交驾校成功");
		assertTrue(page.isFinishing());
		JSONObject o = server("/signapi?action=getorderinfo&ordernum=" + num).getJSONObject("orderinfo");
		assertEquals(target + " " + c + " 新班 1", o.getInt("schoolid") + " " + o.getInt("classid") + " " + o.getString("classname") + " " + o.getInt("status"));

		// Submitting again from a freshly opened page is refused.
		page = open("hz_addtoschool");
		choose(school, "新班");
		tap(R.id.has_btn, "订单不存在");
	}
}
