/*
 * Robolectric test of checking a student in by order number on the result page. For a paid, an
 * already checked-in and an unpaid order, it matches the message, its text colour and the result
 * logo.
 */
package com.raltenex.znsign.partner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.raltenex.znsign.R;

import org.junit.Test;

public class CheckinTest extends PartnerTest {
	private void check(String ordernum, String msg, int color, int logo) {
		Activity a = open("hezuo_result", new Intent().putExtra("ordernum", ordernum));
		await(() -> msg.equals(text(a, R.id.hz_result)));
		assertEquals(color, ((TextView) a.findViewById(R.id.hz_result)).getCurrentTextColor());
		assertEquals(logo, shadowOf(a.findViewById(R.id.hz_resultlogo).getBackground()).getCreatedFromResId());
	}

	/** studentsign's success, failure and other replies, each with the server's msg. */
	@Test
	public void checkinOfPaidCheckedInAndUnpaidOrders() throws Exception {
		int school = ownSchool(0), c = addclass(school, "报到班", 2000, 100);
		hub();
		String paid = order(school, c, 2), unpaid = order(school, c, 1);

		check(paid, "报到成功：学员 报到班", 0xff26bba8, R.drawable.result_success);
		// A successful check-in moves the paid order from status 2 to 3, which is why the second
		// try is refused.
		assertEquals(3, server("/signapi?action=getorderinfo&ordernum=" + paid).getJSONObject("orderinfo").getInt("status"));
		check(paid, "该学员已报到", 0xffff8400, R.drawable.result_question);
		check(unpaid, "订单未支付，不能报到", 0xffff0000, R.drawable.result_fail);
	}
}
