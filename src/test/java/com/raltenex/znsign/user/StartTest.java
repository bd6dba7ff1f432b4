package com.raltenex.znsign.user;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ImageView;

import com.raltenex.library.common.Utils;
import com.raltenex.znsign.R;
import com.raltenex.znsign.common.HandlerInfoSql;
import com.raltenex.znsign.start.Phone;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StandInServer;

public class StartTest extends UserPages {
	private Activity launch() throws Exception {
		Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
	}

	private byte[] cached() {
		return new HandlerInfoSql(sp.data_path).getloading("select * from loading_table where loadid=?", new String[] { "0" }).getImg();
	}

	private static void tick(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** First run copies area.db, logs in again, locates, caches the new picture, then the main page. */
	@Test
	public void firstRunThenCachedPicture() throws Exception {
		new File(sp.data_path + "area.db").delete();
		String phone = newPhone();
		server("/api?action=registe1&phone=" + phone + "&password=" + Utils.string2MD5("pw1234"));
		app.getSharedPreferences(app.getPackageName() + "_logininfo", 0).edit().putString("username", phone).putString("pwmd5", Utils.string2MD5("pw1234")).commit();
		ImageView img = launch().findViewById(R.id.app_loadingimg);
		assertEquals("广东省", new HandlerInfoSql(sp.data_path).getarea("select * from area_table where id=?", new String[] { "10" }).get(0).getNamestr());
		await(() -> cached() != null && sp.player != null);
		assertEquals(phone, sp.player.getEmailphone());
		assertEquals(Phone.PROVINCE + Phone.CITY + Phone.DISTRICT, sp.selprovince + sp.selcity + sp.selarea);
		tick(2900);
		assertNull(shadowOf(app).peekNextStartedActivity());
		tick(200);
		started("main");
		Drawable def = img.getDrawable();
		img = launch().findViewById(R.id.app_loadingimg);
		Drawable shown = img.getDrawable();
		assertNotSame(def.getConstantState(), shown.getConstantState());
		ImageView now = img;
		await(() -> now.getDrawable() != shown);
		tick(1900);
		assertNull(shadowOf(app).peekNextStartedActivity());
		tick(200);
		started("main");
	}

	/** With no location fix and a "go on" reply (result 0) the start still sends initnotice and goes on. */
	@Test
	public void noFixGoOn() throws Exception {
		StandInServer s = StandInServer.start(Phone.PORT);
		shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		s.setNotice(-1, "");
		try {
			ImageView img = launch().findViewById(R.id.app_loadingimg);
			Drawable shown = img.getDrawable();
			await(() -> img.getDrawable() != shown);
			assertEquals("", sp.selcity);
			tick(3100);
			started("main");
		} finally {
			s.setNotice(0, "欢迎使用折扣报名");
		}
	}

	private AlertDialog notice(StandInServer s, int type, String title, String message) throws Exception {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		s.setNotice(type, "notice" + type);
		launch();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title + "|" + message, shadowOf(d).getTitle() + "|" + shadowOf(d).getMessage());
		return d;
	}

	private void viewsApp() {
		assertEquals("http://127.0.0.1:" + Phone.PORT + "/app/znsign.apk", started(null).getDataString());
	}

	/** Each initnotice actiontype and what its dialog buttons do. */
	@Test
	public void noticeActions() throws Exception {
		StandInServer s = StandInServer.start(Phone.PORT);
		try {
			String update = "有新版本，是否现在更新？";
			notice(s, 1, "更新提示", update).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			viewsApp();
			started("main");
			notice(s, 1, "更新提示", update).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			started("main");
			notice(s, 1, "更新提示", update).cancel();
			started("main");
			assertNull(shadowOf(app).peekNextStartedActivity());
			notice(s, 2, "通知", "notice2").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			started("main");
			notice(s, 3, "公告", "notice3").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			started("main");
			AlertDialog end = notice(s, 4, "公告", "notice4");
			assertFalse(shadowOf(end).isCancelable());
			assertNull(shadowOf(app).peekNextStartedActivity());
			notice(s, 5, "提示", "notice5").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			viewsApp();
			started("main");
		} finally {
			s.setNotice(0, "欢迎使用折扣报名");
		}
	}
}
