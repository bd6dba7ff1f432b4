/*
 * Robolectric tests of a partner's class list and add-class form, checked against the server's
 * getclasslist. The list test deletes a row through its swipe menu, adds a class through the last
 * row, and reloads on resume. The form test triggers every refusal in order before a valid submit.
 */
package com.raltenex.znsign.partner;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import com.raltenex.library.refreshandslider.PullToRefreshSwipeMenuListView;
import com.raltenex.znsign.PublicActivity;
import com.raltenex.znsign.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class ClassesTest extends PartnerTest {
	JSONArray classes(int school) {
		return server("/signapi?action=getclasslist&schoolid=" + school).optJSONArray("list");
	}

	/** The class list, swipe a row and tap its delete item (delclass), the last row opens addclass, the list reloads on return. */
	@Test
	public void swipeDeletesClassAndLastRowAddsOne() throws Exception {
		int school = ownSchool(0);
		addclass(school, "C1", 3000, 100);
		addclass(school, "C2", 3000, 100);
		click(hub(), R.id.hzjx_class);
		ActivityController<PublicActivity> c = page();
		PullToRefreshSwipeMenuListView lv = c.get().findViewById(R.id.hz_classlistview);
		// Two classes show as four items; index 2 is C2, and the last row is the one that opens
		// addclass.
		await(() -> lv.getCount() == 4 && lv.getChildCount() == 4);
		assertTrue(texts(lv).contains("C1\n学费：\n3000.0元\n佣金：100.0元\nC2"));
		ViewGroup row = (ViewGroup) lv.getChildAt(2);
		// A horizontal drag from x 300 to 100 across the row's middle opens its swipe menu, whose
		// first item is delete.
		float y = row.getTop() + row.getHeight() / 2f;
		drag(lv, 300, y, 100, y);
		View menu = ((ViewGroup) row.getChildAt(1)).getChildAt(0);
		assertEquals(View.VISIBLE, ((View) menu.getParent()).getVisibility());
		menu.performClick();
		assertEquals("继续操作将删除该课程信息，是否确定删除？", dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> lv.getCount() == 3);
		assertEquals("删除成功", toast());
		assertEquals(1, classes(school).length());
		assertEquals("C1", classes(school).getJSONObject(0).getString("title"));

		// With one class left, index 2 is now the add row.
		lv.performItemClick(lv.getChildAt(2), 2, 2);
		started("addclass");
		addclass(school, "C3", 500, 30);
		// Pausing and resuming reloads the list, which picks up C3 added on the server.
		c.pause().resume();
		await(() -> lv.getCount() == 4);
		assertTrue(texts(lv).contains("C3\n学费：\n500.0元"));
	}

	/** Each refusal of the add-class form (a fee that is no number too), then a good class at the commission's lowest value. */
	@Test
	public void addClassRefusesEachBadFieldThenAdds() throws Exception {
		int school = ownSchool(0);
		hub();
		PublicActivity a = open("addclass");
		// Each step presses add, expects the message, then types the value; a null message types
		// without pressing. Fees 20 and "." are both refused, commission 25 is below the floor,
		// and a fee of 1000 equal to the commission is refused.
		int[] ids = { R.id.hac_classname, R.id.hac_classprice, R.id.hac_classprice, R.id.hac_classprice, R.id.hac_classyongjin,
				R.id.hac_classyongjin, R.id.hac_classprice, R.id.hac_classyongjin, R.id.hac_classinfo };
		String[] values = { "驾照C2", "20", ".", "1000", "25", "1000", "1000", "26", "周末班" };
		String[] msgs = { "课程名称不能为空", "学费不能为空", "学费不能低于30", "学费不能低于30", "佣金不能为空", "佣金不能低于26.0", "学费必须大于佣金", null,
				"课程简介不能为空" };
		for (int k = 0; k < ids.length; k++) {
			if (msgs[k] != null) {
				click(a, R.id.hac_classadd);
				assertEquals(msgs[k], toast());
			}
			type(a, ids[k], values[k]);
		}
		click(a, R.id.hac_classadd);
		await(a::isFinishing);
		assertEquals("添加成功", toast());
		JSONObject c = classes(school).getJSONObject(0);
		assertEquals("驾照C2 周末班 1000.0 26.0", c.getString("title") + " " + c.getString("info") + " " + c.getDouble("price") + " " + c.getDouble("yongjin"));
	}
}
