package com.raltenex.znsign.partner;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.raltenex.library.common.Utils;
import com.raltenex.znsign.PublicActivity;
import com.raltenex.znsign.R;

import org.junit.Test;

public class StudentsTest extends PartnerTest {
	static void touch(View v, int action, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100, y, 0));
	}

	/** Job 23: the school's orders page by page (pull up for the next), a row opens its order. */
	@Test
	public void ordersPageByPageAndRowOpensOrder() {
		int school = ownSchool(0);
		int cls = server("/signapi?action=addclass&schoolid=" + school + "&price=2000&yongjin=50&classname=C1&info=x").optInt("classid");
		String phone = newPhone(), pw = Utils.string2MD5("pw1234");
		server("/api?action=registe1&phone=" + phone + "&password=" + pw);
		int buyer = server("/api?action=login1&username=" + phone + "&password=" + pw).optJSONObject("player").optInt("userid");
		String first = null;
		for (int k = 1; k <= 12; k++) {
			String o = server("/signapi?action=" + (k == 12 ? "companysign" : "schoolsign") + "&userid=" + buyer + "&power=0&schoolid=" + school
					+ "&classid=" + cls + "&username=S" + k + "&phone=" + phone + "&price=2000" + Q).optString("ordernum");
			first = first == null ? o : first;
		}
		click(hub(), R.id.hzjx_student);
		PublicActivity a = (PublicActivity) next();
		ViewGroup list = a.findViewById(R.id.student_listview);
		View sv = a.findViewById(R.id.student_listcompany);
		await(() -> list.getChildCount() == 10);
		assertEquals(View.GONE, a.findViewById(R.id.student_none).getVisibility());
		assertTrue(texts(list.getChildAt(0)).startsWith("S12 C1\n金额：\n2000.0元\n订单状态： 已报名"));
		assertTrue(texts(list.getChildAt(1)).startsWith("S11 C1\n金额：\n2000.0元\n订单状态：未支付"));
		sv.scrollTo(0, 100000);
		touch(sv, MotionEvent.ACTION_DOWN, 300);
		touch(sv, MotionEvent.ACTION_MOVE, 250);
		touch(sv, MotionEvent.ACTION_MOVE, 100);
		touch(sv, MotionEvent.ACTION_UP, 100);
		await(() -> list.getChildCount() == 12);
		assertTrue(texts(list.getChildAt(11)).startsWith("S1 C1"));
		list.getChildAt(11).performClick();
		assertEquals("orderinfo", started());
		assertEquals(first, sp.currentorderlist.getOrdernum());
	}
}
