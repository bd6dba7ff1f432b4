/*
 * Robolectric test of a partner's account page: the settleable, unsettled and settled balances,
 * the two refusals, a settlement request and the paged history list. It seeds classes and orders
 * on the server and reopens the page to read fresh figures.
 */
package com.raltenex.znsign.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.raltenex.znsign.R;

import org.junit.Test;

public class AccountTest extends PartnerTest {
	private Activity page;

	/** The empty history has arrived, so the account's requests are done. */
	private boolean listed() {
		return page.findViewById(R.id.hz_mmnorecord).getVisibility() == View.VISIBLE;
	}

	/** Balances, the refusals (nothing to settle, below 100), settlement, history pages. */
	@Test
	public void balancesRefusalsSettlementAndHistoryPages() throws Exception {
		int school = ownSchool(0), c50 = addclass(school, "五十", 1000, 50), c60 = addclass(school, "六十", 1000, 60), c100 = addclass(school, "一百", 1000, 100);
		click(hub(), R.id.hzjx_money);
		page = next();
		await(() -> "0.0元".equals(text(page, R.id.hz_jiesuan)) && listed());
		click(page, R.id.hz_jiesuanbtn);
		await(() -> "没有可结算资金".equals(dialogMessage()));

		order(school, c50, 3);
		order(school, c100, 2);
		page = open("hz_money");
		// Status 3 orders count toward the settleable sum and status 2 toward the unsettled one:
		// 50 from c50 and 100 from c100.
		await(() -> "50.0元".equals(text(page, R.id.hz_jiesuan)) && listed());
		assertEquals("100.0元", text(page, R.id.hz_unjiesuan));
		click(page, R.id.hz_jiesuanbtn);
		await(() -> "余额低于100，暂不予结算".equals(dialogMessage()));

		order(school, c60, 3);
		click(page, R.id.hz_jiesuanbtn);
		// Adding 60 lifts the settleable sum to 110, past the floor of 100, so the request
		// succeeds and all 110 moves to settled.
		await(() -> "110.0元".equals(text(page, R.id.hz_jiesuaned)));
		assertEquals("申请结算成功", toast());
		assertEquals("0.0元", text(page, R.id.hz_jiesuan));
		LinearLayout rows = page.findViewById(R.id.hz_mmoldlistview);
		await(() -> rows.getChildCount() == 1);
		assertTrue(texts(rows), texts(rows).contains("110.0\n结算中"));
		assertEquals(View.GONE, page.findViewById(R.id.hz_mmnorecord).getVisibility());

		// Ten more settlements on the server make eleven history rows. The first load shows ten,
		// and pulling up at the bottom loads the rest, with the first 110.0 row last.
		for (int i = 0; i < 10; i++) {
			order(school, c100, 3);
			server("/signapi?action=handlerjiesuan&userid=" + uid() + "&schoolid=" + school);
		}
		page = open("hz_money");
		LinearLayout list = page.findViewById(R.id.hz_mmoldlistview);
		await(() -> list.getChildCount() == 10);
		ScrollView sv = page.findViewById(R.id.hz_mmscrollview);
		for (int pull = 0; pull < 2; pull++) {
			sv.fullScroll(View.FOCUS_DOWN);
			drag(sv, 50, 200, 50, 20);
			settle(500);
		}
		assertEquals(11, list.getChildCount());
		assertTrue(texts(list.getChildAt(10)).contains("110.0"));
	}
}
