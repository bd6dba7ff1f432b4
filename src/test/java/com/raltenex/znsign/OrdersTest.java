/*
 * Tests of the order list page. Orders are created straight on the server with sign, and the page
 * is then opened with a status extra. The tests check the empty state, the first page of 10 rows,
 * the row texts, loading the next page by dragging up at the bottom, and that a row click records
 * the order and starts the detail page.
 */
package com.raltenex.znsign;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;

public class OrdersTest extends AppTest {

	static String sign(String action, int userid, int school, int clazz) throws Exception {
		// Every sign sends the same fixed buyer fields and power=0, changing only the action and
		// the ids. It returns the new order number.
		return server("/signapi?action=" + action + "&userid=" + userid + "&power=0&schoolid=" + school + "&classid=" + clazz
				+ "&username=Li&price=1&phone=13800000000&province=P&city=C&area=A&address=X&info=I&classname=K&schoolname=S")
				.getString("ordernum");
	}

	private PublicActivity orders(int status) {
		return open("order", new Intent().putExtra("status", status));
	}

	private static void drag(View v, float... ys) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < ys.length; i++) {
			// The first point goes down, the last goes up and the points between move, so at least
			// two points are needed.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Points are 20 ms apart at x = 100, which makes one vertical drag.
			MotionEvent e = MotionEvent.obtain(t, t + i * 20, action, 100, ys[i], 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	/** Empty list, pages of 10 with a pull up for the next, status texts, a row opens the order. */
	@Test
	public void myOrders() throws Exception {
		loggedIn();
		int uid = sp.player.getUserid();
		// No orders exist yet for the new account, so the list page shows its empty view.
		View none = orders(0).findViewById(R.id.myorder_none);
		await(() -> none.getVisibility() == View.VISIBLE);
		String first = sign("schoolsign", uid, 1, 1);
		// Twelve orders in all: first, ten more and one companysign.
		for (int i = 0; i < 10; i++) {
			sign("schoolsign", uid, 1, 1);
		}
		sign("companysign", uid, 2, 0);

		PublicActivity a = orders(0);
		LinearLayout list = a.findViewById(R.id.myorder_listview);
		// Only the first page of 10 rows loads at first.
		await(() -> list.getChildCount() == 10);
		assertEquals(View.GONE, a.findViewById(R.id.myorder_none).getVisibility());
		// The newest order, the companysign one, comes first, and first ends up last at index 11.
		assertEquals("订单状态： 已报名", ((TextView) list.getChildAt(0).findViewById(R.id.is_status)).getText().toString());
		assertEquals("订单状态：未支付", ((TextView) list.getChildAt(1).findViewById(R.id.is_status)).getText().toString());
		// The row shows the class name and price held by the server, not the classname or price
		// sent with sign.
		assertEquals("Li C1手动挡普通班\n金额：\n3000.0元\n订单状态：未支付\n", texts(list.getChildAt(1)));
		View scroll = a.findViewById(R.id.myorder_scroll);
		// Scrolls to the bottom so the drag upward counts as a pull for the next page, which holds
		// the last 2 orders.
		scroll.scrollTo(0, 100000);
		drag(scroll, 400, 350, 250, 200);
		await(() -> list.getChildCount() == 12);

		list.getChildAt(11).performClick();
		// A row click sets sp.currentorderlist to that row's order before it starts the detail
		// page.
		assertEquals(first, sp.currentorderlist.getOrdernum());
		assertEquals("orderinfo", shadowOf(a).getNextStartedActivity().getStringExtra("kind"));
	}
}
