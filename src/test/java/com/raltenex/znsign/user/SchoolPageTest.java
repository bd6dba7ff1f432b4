/*
 * Checks the school detail page for a driving school and for agencies, opening each by name with
 * schoolPage and reading the page's text through shown. A driving school lists its classes, which
 * open sign-up, and offers an app download. Agencies show one sign-up entry and, for one of them,
 * a chat button whose requests are read from KFAPIs.requests.
 */
package com.raltenex.znsign.user;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.raltenex.znsign.PublicActivity;
import com.raltenex.znsign.R;
import com.raltenex.znsign.start.Phone;
import com.zaltetro.lib.interfaces.KFAPIs;

import org.json.JSONArray;
import org.junit.Test;

public class SchoolPageTest extends UserPages {
	private String shown(PublicActivity a) {
		return texts(a.findViewById(R.id.mainface));
	}

	/** A driving school's info, logo, classes (a class opens sign-up) and app download. */
	@Test
	public void schoolPage() throws Exception {
		PublicActivity a = schoolPage("星河驾校");
		assertTrue(shown(a).contains("广东省广州市天河区天河路100号\n驾校简介\n正规驾校\n教练耐心 通过率高\n可预约练车"));
		showsPicture(a, R.id.cplogo, 120);
		// The class list for school 1 is fetched from the server, so the page must show exactly
		// that many rows.
		JSONArray classes = server("/signapi?action=getclasslist&schoolid=1").getJSONArray("list");
		ViewGroup list = a.findViewById(R.id.clclasslist);
		await(() -> list.getChildCount() == classes.length());
		View r = row(a, R.id.clclasslist, "C2自动挡VIP班");
		assertTrue(texts(r).contains("4500.0"));
		r.performClick();
		assertEquals("school", started("baoming").getStringExtra("type"));
		assertEquals("C2自动挡VIP班", sp.currentclass.getTitle());
		click(a, R.id.downbtn);
		// The download button starts an intent for the apk on the local server's Phone.PORT.
		assertEquals("http://127.0.0.1:" + Phone.PORT + "/app/znsign.apk", started(null).getDataString());
	}

	/** Agency pages (power 1 and 2): info, logo, agency sign-up, chat only for power 2. */
	@Test
	public void companyPages() {
		PublicActivity a = schoolPage("天河学车报名点");
		assertTrue(shown(a).contains("广东省广州市天河区体育西路8号\n机构简介\n代理报名服务\n帮您挑选合适的驾校"));
		showsPicture(a, R.id.cplogo, 120);
		assertEquals(View.GONE, a.findViewById(R.id.severbtn).getVisibility());
		click(a, R.id.downbtn);
		// On an agency page the download button starts nothing.
		assertNull(shadowOf(app).peekNextStartedActivity());
		click(a, R.id.cp_classname);
		Intent i = started("baoming");
		assertEquals("company", i.getStringExtra("type"));
		// The agency's single entry becomes a class with id 0 and the agency's school id 2.
		assertEquals("代理报名|0|2", sp.currentclass.getTitle() + "|" + sp.currentclass.getId() + "|" + sp.currentclass.getSchoolid());
		a = schoolPage("羊城学车服务中心");
		click(a, R.id.severbtn);
		String chat = " workgroup=YOUR_KEFU_WORKGROUP title=示例客服 message=羊城学车服务中心有新访客";
		// The last chat request names the visitor user while logged out, and 10000_ followed by
		// the user id once logged in; the rest of the request stays the same.
		assertEquals("startChat user=visitor" + chat, KFAPIs.requests.get(KFAPIs.requests.size() - 1));
		loggedIn();
		click(a, R.id.severbtn);
		assertEquals("startChat user=10000_" + sp.player.getUserid() + chat, KFAPIs.requests.get(KFAPIs.requests.size() - 1));
	}
}
