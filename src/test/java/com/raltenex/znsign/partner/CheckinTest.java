package com.raltenex.znsign.partner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.raltenex.znsign.R;

import org.junit.Test;

public class CheckinTest extends PartnerBase {
	private void check(String ordernum, String msg, int color, int logo) {
		Activity a = open("hezuo_result", new Intent().putExtra("ordernum", ordernum));
		await(() -> msg.equals(text(a, R.id.hz_result)));
		assertEquals(color, ((TextView) a.findViewById(R.id.hz_result)).getCurrentTextColor());
		assertEquals(logo, shadowOf(a.findViewById(R.id.hz_resultlogo).getBackground()).getCreatedFromResId());
	}

	@Test
	public void checkinOfPaidUnpaidCheckedInAndOtherSchoolsOrders() throws Exception {
		partner(0);
		int c = addclass(schoolid, "报到班", 2000, 100);
		String paid = order(schoolid, c, 2), unpaid = order(schoolid, c, 1);
		int other = addschool(user(), "别家驾校" + newPhone(), 0);
		String others = order(other, addclass(other, "别家班", 2000, 100), 2);

		check(paid, "报到成功：学员 报到班", 0xff26bba8, R.drawable.result_success);
		assertEquals(3, server("/signapi?action=getorderinfo&ordernum=" + paid).getJSONObject("orderinfo").getInt("status"));
		check(paid, "该学员已报到", 0xffff8400, R.drawable.result_question);
		check(unpaid, "订单未支付，不能报到", 0xffff0000, R.drawable.result_fail);
		check(others, "该订单不属于本驾校", 0xffff0000, R.drawable.result_fail);
		assertEquals(2, server("/signapi?action=getorderinfo&ordernum=" + others).getJSONObject("orderinfo").getInt("status"));
	}
}
