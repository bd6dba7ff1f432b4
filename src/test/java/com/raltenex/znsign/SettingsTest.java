/*
 * Robolectric tests of the settings and help screens: the web pages they open, the version-check
 * replies, logging out, and the customer-service chat calls recorded in KFAPIs.requests. Engine
 * replaces WebView's getTitle so a page header can show a real title. webPage reads that header
 * after firing the client's onPageFinished by hand.
 */
package com.raltenex.znsign;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.TextView;

import com.raltenex.znsign.start.Phone;
import com.zaltetro.lib.interfaces.KFAPIs;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@Config(shadows = { Phone.Places.class, SettingsTest.Engine.class })
public class SettingsTest extends AppTest {

	/** The phone's web engine: a loaded page's title is its title element. */
	@Implements(WebView.class)
	public static class Engine extends ShadowWebView {
		@Implementation
		protected String getTitle() {
			// The title comes from the page itself. Asset URLs are opened from the app's assets
			// with the prefix stripped; anything else is fetched with URL.openStream.
			String url = getLastLoadedUrl(), asset = "file:///android_asset/";
			try (InputStream in = url.startsWith(asset) ? RuntimeEnvironment.getApplication().getAssets().open(url.substring(asset.length()))
					: new URL(url).openStream()) {
				String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				// Takes the text between the tags; the 7 skips the length of "<title>", so
				// "<title>ab</title>" gives "ab".
				return page.substring(page.indexOf("<title>") + 7, page.indexOf("</title>"));
			} catch (java.io.IOException e) {
				return url;
			}
		}
	}

	/** The web page the app opened: its address and the title the header shows once loaded. */
	private String webPage(Activity from) {
		// With no source activity the web page is opened directly; otherwise it is the activity
		// the last click started. Either way it must have loaded sp.webfilestr.
		Activity a = from == null ? open("webfile") : next();
		WebView w = a.findViewById(R.id.newsweb);
		String url = shadowOf(w).getLastLoadedUrl();
		assertEquals(sp.webfilestr, url);
		// The shadow WebView loads nothing, so onPageFinished is called by hand to let the page
		// set its header text.
		shadowOf(w).getWebViewClient().onPageFinished(w, url);
		return url + " " + ((TextView) a.findViewById(R.id.zuonu_hometxt)).getText();
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(0);
	}

	/** About, help and agreement pages with their titles; checkversion replies; log out. */
	@Test
	public void settings() {
		loggedIn();
		Activity a = open("setting");
		a.findViewById(R.id.setting_aboutus).performClick();
		assertEquals("file:///android_asset/aboutus.html 关于我们", webPage(a));
		a.findViewById(R.id.setting_help).performClick();
		assertEquals("file:///android_asset/help.html 帮助中心", webPage(a));
		a.findViewById(R.id.setting_xieyi).performClick();
		assertEquals("file:///android_asset/xieyi.html 用户协议", webPage(a));
		sp.webfilestr = server("/api?action=getgghome").optJSONArray("list").optJSONObject(0).optString("weburl");
		assertEquals(sp.webfilestr + " 报名优惠", webPage(null));

		// Each pair is the local version and the reply checkversion is expected to give. The loop
		// ends on 0.9, so the dialog still showing is the update offer, which confirm accepts
		// below.
		String[][] versions = { { "1.0", "已经是最新版了" }, { "9.9", "没检测到该版本" }, { "0.9", "有新版本，是否现在更新？" } };
		for (String[] v : versions) {
			sp.version = v[0];
			a.findViewById(R.id.setting_reflushbtn).performClick();
			await(() -> v[1].equals(dialogMessage()));
		}
		confirm();
		Intent download = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://127.0.0.1:" + Phone.PORT + "/app/znsign.apk", download.getDataString());

		// A username is saved in the login prefs first, so the later assertion that they are empty
		// proves that logging out cleared them.
		SharedPreferences prefs = app.getSharedPreferences(app.getPackageName() + "_logininfo", 0);
		prefs.edit().putString("username", sp.player.getEmailphone()).commit();
		a.findViewById(R.id.setting_loginoutbtn).performClick();
		assertEquals("继续操作将退出该账号，是否继续?", dialogMessage());
		confirm();
		assertNull(sp.player);
		assertTrue(prefs.getAll().isEmpty() && a.isFinishing() && sp.isreflushuserinfo);
	}

	/** The help page, and the service and partner chats as a visitor and as a user. */
	@Test
	public void help() {
		Activity a = open("help");
		a.findViewById(R.id.help_question).performClick();
		assertEquals("file:///android_asset/help.html 帮助中心", webPage(a));
		String chat = " workgroup=YOUR_WORKGROUP_ID title=星桥客服 message=有新访客";
		KFAPIs.requests.clear();
		a.findViewById(R.id.help_kefu).performClick();
		assertEquals("[visitorLogin user=visitor, startChat user=visitor" + chat + "]", KFAPIs.requests.toString());
		String phone = loggedIn();
		KFAPIs.requests.clear();
		a.findViewById(R.id.help_hezuo).performClick();
		// Logged in, the partner button logs in twice, first with the user id and then with 10000_
		// plus the phone, and it chats as the second.
		assertEquals("[loginWithUserID user=" + sp.player.getUserid() + ", loginWithUserID user=10000_" + phone
				+ ", startChat user=10000_" + phone + chat + "]", KFAPIs.requests.toString());
	}
}
