/*
 * Checks the partner's order list. Twelve orders are created; the list shows ten at first, loads
 * the other two after a pull-up, and a tapped row opens its order.
 */
package com.raltenex.znsign.partner;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;

import com.raltenex.znsign.PublicActivity;
import com.raltenex.znsign.R;

import org.junit.Test;

public class StudentsTest extends PartnerTest {
	/** The school's orders page by page (pull up for the next), a row opens its order. */
	@Test
	public void ordersPageByPageAndRowOpensOrder() throws Exception {
		// The first order and k=2 to 11 are unpaid, and k=12 goes through companysign, twelve in
		// all. The newest is listed first, so row 0 carries the companysign status and row 11 is
		// the first order.
		int school = ownSchool(0), cls = addclass(school, "C1", 2000, 50);
		String first = order(school, cls, 1);
		for (int k = 2; k <= 12; k++)
			order(school, cls, k == 12 ? 0 : 1);
		click(hub(), R.id.hzjx_student);
		PublicActivity a = (PublicActivity) next();
		ViewGroup list = a.findViewById(R.id.student_listview);
		View sv = a.findViewById(R.id.student_listcompany);
		await(() -> list.getChildCount() == 10);
		assertEquals(View.GONE, a.findViewById(R.id.student_none).getVisibility());
		assertTrue(texts(list.getChildAt(0)).startsWith("学员 C1\n金额：\n2000.0元\n订单状态： 已报名"));
		assertTrue(texts(list.getChildAt(1)).startsWith("学员 C1\n金额：\n2000.0元\n订单状态：未支付"));
		// Scrolling to the bottom first makes the upward drag count as a pull for the next page.
		sv.scrollTo(0, 100000);
		drag(sv, 100, 300, 100, 100);
		await(() -> list.getChildCount() == 12);
		list.getChildAt(11).performClick();
		started("orderinfo");
		assertEquals(first, sp.currentorderlist.getOrdernum());
	}
}
