/*
 * Covers the main page, the region picker and the banner table. Tests set the region through
 * sp.selprovince and sp.selcity, then check which schools the list shows. After the picker
 * finishes, backShows pauses and resumes the main page through its Instrumentation so that it
 * reloads for the new region. One test races a reload against logo downloads; another stores
 * banners in a fresh HandlerInfoSql database.
 */
package com.raltenex.znsign.user;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltenex.library.module.MyGallery;
import com.raltenex.znsign.PublicActivity;
import com.raltenex.znsign.R;
import com.raltenex.znsign.common.HandlerInfoSql;
import com.raltenex.znsign.obj.Guanggao;
import com.raltenex.znsign.start.Phone;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainPageTest extends UserPages {
	/** Banners with their dots, the region's schools, and where each part of the page leads. */
	@Test
	public void mainPage() throws Exception {
		PublicActivity a = main("广东省", "深圳市", "");
		// The banners are read from the server so the expected dot count and links come from the
		// same data the page uses.
		JSONArray banners = server("/api?action=getgghome").getJSONArray("list");
		ViewGroup dots = a.findViewById(R.id.fpcontainer);
		await(() -> dots.getChildCount() == banners.length());
		MyGallery g = a.findViewById(R.id.banner_gallery);
		// The first banner opens the in-app webfile page with its weburl.
		g.performItemClick(g.getSelectedView(), g.getSelectedItemPosition(), 0);
		started("webfile");
		assertEquals(banners.getJSONObject(0).getString("weburl"), sp.webfilestr);
		g.performItemClick(g.getSelectedView(), g.getSelectedItemPosition() + 1, 0);
		// The second banner's start is posted to the main looper; idling it records the
		// ACTION_VIEW intent carrying that banner's weburl.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		android.content.Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(android.content.Intent.ACTION_VIEW, browser.getAction());
		assertEquals(banners.getJSONObject(1).getString("weburl"), browser.getDataString());
		// The list holds only the chosen city's schools, so one city's school is present and
		// another's is absent.
		row(a, R.id.schoollist, "南山驾校").performClick();
		started("school");
		assertEquals("南山驾校", sp.currentschool.getSchoolname());
		assertFalse(texts(a.findViewById(R.id.schoollist)).contains("星河驾校"));
		click(a, R.id.area_btn);
		started("area");
		click(a, R.id.listbtn);
		started("user");
		click(a, R.id.hezuo);
		// Logged out, the partner button asks to log in first; the positive button leads to the
		// login page.
		dialogIs("您尚未登陆，是否现在登陆?");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		started("login");
		loggedIn();
		click(a, R.id.hezuo);
		started("hezuo");
	}

	/** The page shown again for a region with no school while the rows' logos are still on their way: the late logos touch no row. */
	@Test
	public void reloadWhileLogosLoad() {
		sp.selprovince = "广东省";
		sp.selcity = "广州市";
		ActivityController<PublicActivity> c = Robolectric.buildActivity(PublicActivity.class,
				new Intent(app, PublicActivity.class).putExtra("kind", "main")).create();
		PublicActivity m = c.get();
		ViewGroup list = m.findViewById(R.id.schoollist);
		boolean[] reloaded = { false };
		list.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View parent, View child) {
				if (!reloaded[0]) {
					reloaded[0] = true;
					// right after the rows are built and their logo downloads started
					new Handler(Looper.getMainLooper()).postAtFrontOfQueue(() -> {
						sp.selprovince = "湖北省";
						sp.selcity = "武汉市";
						Instrumentation i = ReflectionHelpers.getField(m, "mInstrumentation");
						i.callActivityOnPause(m);
						i.callActivityOnResume(m);
					});
				}
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {
			}
		});
		c.start().resume().visible();
		await(() -> reloaded[0]);
		settle(500);
		assertEquals("", texts(list));
	}

	/** Banners stored after the tables were emptied on a new database are read back. */
	@Test
	public void bannersStoredAfterCleaning() {
		// A directory of its own under the cache gives a new database with no earlier rows.
		HandlerInfoSql his = new HandlerInfoSql(app.getCacheDir() + "/fresh/");
		his.cleanalldata();
		Guanggao gg = new Guanggao();
		gg.setId(3);
		gg.setimgurl("source/banner1.png");
		gg.setLink("source/b.html");
		gg.setType(1);
		his.setbanner(gg);
		Guanggao back = his.getbanner().get(0);
		// Joins every field so one comparison checks the whole banner.
		assertEquals("3 source/banner1.png source/b.html 1", back.getId() + " " + back.getimgurl() + " " + back.getLink() + " " + back.getType());
	}

	/** Without a fix the picker says so and clears the city; a tap locates again. */
	@Test
	public void pickerWithoutFix() {
		// A null last known GPS location leaves the picker without a fix; it then shows the
		// failure text and clears sp.selcity.
		shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		sp.selcity = "广州市";
		TextView now = open("area").findViewById(R.id.area_now);
		await(() -> now.getText().toString().equals("定位失败"));
		assertEquals("", sp.selcity);
		Phone.prepare(true);
		now.performClick();
		// After Phone.prepare(true), tapping the location line locates again and shows the located
		// place.
		await(() -> now.getText().toString().equals("广东省 广州市 天河区"));
	}

	private PublicActivity picker(PublicActivity main) {
		click(main, R.id.area_btn);
		return (PublicActivity) next();
	}

	/**
	 * The picker must have finished. Pausing and resuming the main page makes it reload for the
	 * new region, then row looks up the expected school and the other school must be absent.
	 */
	private void backShows(PublicActivity main, PublicActivity picker, String school, String notShown) {
		assertTrue(picker.isFinishing());
		Instrumentation i = ReflectionHelpers.getField(main, "mInstrumentation");
		i.callActivityOnPause(main);
		i.callActivityOnResume(main);
		row(main, R.id.schoollist, school);
		assertFalse(texts(main.findViewById(R.id.schoollist)).contains(notShown));
	}

	/** Province, city and district from area.db, the located place and the quick city buttons. */
	@Test
	public void regionPicker() {
		PublicActivity m = main("", "", ""), a = picker(m);
		// The list goes down a level with each tap: province, then city, then district, and the
		// level label shows the province chosen.
		row(a, R.id.area_list, "广东省").performClick();
		assertEquals("广东省", ((TextView) a.findViewById(R.id.area_level)).getText().toString());
		row(a, R.id.area_list, "深圳市").performClick();
		row(a, R.id.area_list, "南山区").performClick();
		assertEquals("广东省深圳市南山区", sp.selprovince + sp.selcity + sp.selarea);
		backShows(m, a, "南山驾校", "星河驾校");
		TextView now = (a = picker(m)).findViewById(R.id.area_now);
		await(() -> now.getText().toString().equals("广东省 广州市 天河区"));
		// Tapping the located place selects all three of its parts at once.
		now.performClick();
		assertEquals("广东省广州市天河区", sp.selprovince + sp.selcity + sp.selarea);
		backShows(m, a, "星河驾校", "南山驾校");
		// The quick button sets only the city.
		click(a = picker(m), R.id.area_btn4);
		assertEquals("杭州市", sp.selcity);
		backShows(m, a, "西湖驾校", "星河驾校");
	}
}
