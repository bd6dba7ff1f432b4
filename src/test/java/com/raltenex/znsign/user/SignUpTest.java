/*
 * Tests the sign-up form opened from a school page, for a class (schoolsign, then payment) and for
 * an agency (companysign). The order helper reads the user's newest order back from the server to
 * check what the form stored. Before PayTask.setPaidForTest(true) the payment fails and the order
 * stays at status 1; after it, the order becomes status 2.
 */
package com.raltenex.znsign.user;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.raltenex.library.common.Utils;
import com.raltenex.znsign.PublicActivity;
import com.raltenex.znsign.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SignUpTest extends UserPages {
	/**
	 * A null class taps the agency's single cp_classname entry; otherwise the named row of the
	 * class list is tapped.
	 */
	private PublicActivity signUp(PublicActivity school, String cls) {
		(cls == null ? school.findViewById(R.id.cp_classname) : row(school, R.id.clclasslist, cls)).performClick();
		return (PublicActivity) next();
	}

	/**
	 * Unlike the partner helper, this does not wait for the dialog; it taps the row in the list
	 * dialog shown last.
	 */
	private static void pick(String place) {
		row((ViewGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.picker_listview), place).performClick();
	}

	/**
	 * Fills every field, choosing the area one level per dialog, then submits.
	 */
	private static void fill(PublicActivity b) {
		type(b, R.id.bm_username, "张三");
		type(b, R.id.bm_userphone, "13912345678");
		click(b, R.id.bm_areabtn);
		pick("广东省");
		pick("广州市");
		pick("越秀区");
		type(b, R.id.bm_useraddress, "中山路1号");
		click(b, R.id.jiaxiaoinfo_next);
	}

	private JSONObject order() throws Exception {
		// Takes the ordernum of the first entry in the user's order list, then loads that order's
		// full info.
		String num = server("/signapi?action=getorderlist&power=2&status=0&currentpage=0&userid=" + sp.player.getUserid())
				.getJSONArray("list").getJSONObject(0).getString("ordernum");
		return server("/signapi?action=getorderinfo&ordernum=" + num).getJSONObject("orderinfo");
	}

	/** Each empty field is refused, the area picker fills the place, schoolsign then payment left unpaid or paid. */
	@Test
	public void schoolSignUpAndPayment() throws Exception {
		loggedIn();
		PublicActivity s = schoolPage("星河驾校"), b = signUp(s, "C1周末班");
		assertTrue(texts(b.findViewById(R.id.mainface)).startsWith("星河驾校\n课程：\nC1周末班\n车型：\n\n价格：\n3800.0元"));
		assertEquals(View.VISIBLE, b.findViewById(R.id.bm_zhifubao).getVisibility());
		click(b, R.id.jiaxiaoinfo_next);
		toastIs("姓名不能为空");
		type(b, R.id.bm_username, "张三");
		click(b, R.id.jiaxiaoinfo_next);
		toastIs("电话不能为空");
		type(b, R.id.bm_userphone, "13912345678");
		click(b, R.id.jiaxiaoinfo_next);
		toastIs("城市不能为空");
		click(b, R.id.bm_areabtn);
		pick("广东省");
		pick("深圳市");
		pick("南山区");
		assertEquals("广东省 深圳市 南山区", ((TextView) b.findViewById(R.id.bm_arealabel)).getText().toString());
		click(b, R.id.jiaxiaoinfo_next);
		toastIs("地址不能为空");
		type(b, R.id.bm_useraddress, "科技路2号");
		click(b, R.id.jiaxiaoinfo_next);
		// When payment fails, the form shows the retry toast and closes, and the order is kept
		// unpaid.
		toastIs("支付失败,请在个人中心未完成订单里重新支付");
		assertTrue(b.isFinishing());
		JSONObject o = order();
		assertEquals("1|C1周末班|广东省深圳市南山区科技路2号", o.getInt("status") + "|" + o.getString("classname") + "|" + o.getString("address"));
		PayTask.setPaidForTest(true);
		fill(b = signUp(s, "C1周末班"));
		toastIs("支付成功");
		assertTrue(b.isFinishing());
		assertEquals(2, order().getInt("status"));
	}

	/** Agency sign-up (companysign), and the refusals: logged out, signing up at one's own school. */
	@Test
	public void agencySignUpAndRefusals() throws Exception {
		// Logged out, the form refuses at once with a toast and finishes.
		PublicActivity s = schoolPage("天河学车报名点"), b = signUp(s, null);
		toastIs("您尚未登陆");
		assertTrue(b.isFinishing());
		loggedIn();
		b = signUp(s, null);
		assertEquals(View.VISIBLE, b.findViewById(R.id.bm_houfukuan).getVisibility());
		fill(b);
		toastIs("报名成功，请保持电话在线状态，我们会尽快联系您");
		assertTrue(b.isFinishing());
		JSONObject o = order();
		// A companysign order is stored with status 0 under the agency's school id 2.
		assertEquals("0|2|广东省广州市越秀区中山路1号", o.getInt("status") + "|" + o.getInt("schoolid") + "|" + o.getString("address"));
		// Logs in as the existing user 902 straight through handlerlogin, and waits until
		// sp.player holds that id before opening the form.
		sp.handlerlogin(app.getString(R.string.service_url) + "/api?action=login1&username=19900000902&password=" + Utils.string2MD5("123456"), app);
		await(() -> sp.player.getUserid() == 902);
		b = signUp(s, null);
		// User 902 is refused when signing up at this agency.
		toastIs("自己不能在自己这报名");
		assertTrue(b.isFinishing());
	}
}
