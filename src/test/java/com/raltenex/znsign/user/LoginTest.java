/*
 * Tests login, phone verification by SMS code, and setting a password for registration or reset,
 * against the test server. Each refusal is asserted before the next input is given, so the order
 * of steps matters. Codes are read from the SMSSDK log entries, and verify returns the
 * set-password page it opens.
 */
package com.raltenex.znsign.user;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.TextView;

import com.raltenex.library.common.Utils;
import com.raltenex.znsign.PublicActivity;
import com.raltenex.znsign.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class LoginTest extends UserPages {
	private static void login(PublicActivity a, String user, String pw) {
		type(a, R.id.login_username, user);
		type(a, R.id.login_password, pw);
		click(a, R.id.login_loginBtn);
	}

	/**
	 * Calls the login action directly with the MD5 of the password, as the app sends it. The
	 * result is 1 when the login succeeds, as the register test asserts.
	 */
	private static int login1(String phone, String pw) throws Exception {
		return server("/api?action=login1&username=" + phone + "&password=" + Utils.string2MD5(pw)).getInt("result");
	}

	/** The form's checks, each login1 result code, saved credentials and sp.player. */
	@Test
	public void login() throws Exception {
		PublicActivity a = open("login");
		login(a, "", "");
		dialogIs("用户名不能为空");
		login(a, "12345", "");
		dialogIs("请输入正确的手机号码");
		String phone = newPhone();
		login(a, phone, "");
		dialogIs("请输入密码");
		// The phone has not been registered yet, so the server answers that the account does not
		// exist.
		login(a, phone, "secret9");
		toastIs("账号不存在");
		// Registers with the same MD5 hash that login sends, so the next attempts hit an existing
		// account.
		server("/api?action=registe1&phone=" + phone + "&password=" + Utils.string2MD5("secret9"));
		login(a, phone, "wrong9");
		toastIs("密码错误");
		// A refused login must leave sp.player unset.
		assertNull(sp.player);
		login(a, phone, "secret9");
		await(a::isFinishing);
		assertEquals(phone, sp.player.getEmailphone());
		// Credentials are saved in the package name plus _logininfo preferences as username and
		// pwmd5; the plain password is never stored.
		SharedPreferences saved = app.getSharedPreferences(app.getPackageName() + "_logininfo", 0);
		assertEquals(phone + "/" + Utils.string2MD5("secret9"), saved.getString("username", "") + "/" + saved.getString("pwmd5", ""));
		assertFalse(saved.contains("password"));
		a = open("login");
		// The next login page starts with the saved user name filled in.
		assertEquals(phone, ((TextView) a.findViewById(R.id.login_username)).getText().toString());
		click(a, R.id.login_registe);
		assertEquals("regist", started("checkphone").getStringExtra("type"));
		click(a, R.id.login_forgetpw);
		assertEquals("edit", started("checkphone").getStringExtra("type"));
	}

	private static String sms(String phone) {
		String[] code = new String[1];
		// Polls the SMSSDK log for INFO entries starting with "SMS to <phone>: " and takes their
		// last four characters. A later entry overwrites an earlier one, so the newest code wins.
		await(() -> {
			for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("SMSSDK")) {
				if (l.type == Log.INFO && l.msg.startsWith("SMS to " + phone + ": ")) {
					code[0] = l.msg.substring(l.msg.length() - 4);
				}
			}
			return code[0] != null;
		});
		return code[0];
	}

	/**
	 * With checks on, it also tries an empty and a malformed phone, an empty code and a wrong code
	 * before the real one.
	 */
	private PublicActivity verify(String type, String phone, boolean checks) {
		PublicActivity a = open("checkphone", new Intent().putExtra("type", type));
		if (checks) {
			click(a, R.id.check_getcode);
			toastIs("请输入手机号");
			type(a, R.id.check_phone, "12345");
			click(a, R.id.check_getcode);
			toastIs("请输入正确的手机号");
		}
		type(a, R.id.check_phone, phone);
		click(a, R.id.check_getcode);
		toastIs("验证码已经发送");
		String code = sms(phone);
		if (checks) {
			click(a, R.id.check_handlerup);
			toastIs("请输入验证码");
			// The wrong code is 0000 unless the real code is 0000, in which case it is 1111, so it
			// always differs.
			type(a, R.id.check_code, code.equals("0000") ? "1111" : "0000");
			click(a, R.id.check_handlerup);
			// settle gives the wrong code time to be rejected. The page must still be open and
			// must have started nothing.
			settle(500);
			assertFalse(a.isFinishing());
			assertNull(shadowOf(app).peekNextStartedActivity());
		}
		type(a, R.id.check_code, code);
		click(a, R.id.check_handlerup);
		toastIs("提交验证码成功");
		assertTrue(a.isFinishing());
		// The started intent carries the type and phone. After next() opens it, the queue must be
		// empty, so exactly one page was started.
		Intent i = shadowOf(app).peekNextStartedActivity();
		assertEquals(type + phone, i.getStringExtra("type") + i.getStringExtra("phonenum"));
		PublicActivity p = (PublicActivity) next();
		assertNull(shadowOf(app).peekNextStartedActivity());
		return p;
	}

	/** A check page rebuilt (turned) before the code comes opens one set-password page, from the page shown. */
	@Test
	public void rebuiltCheckPageOpensOneSetPassword() {
		String phone = newPhone();
		// recreate() rebuilds the check page before any code is requested. The code entered on the
		// rebuilt page must finish the page shown and start setpw only once.
		ActivityController<PublicActivity> c = Robolectric.buildActivity(PublicActivity.class,
				new Intent(app, PublicActivity.class).putExtra("kind", "checkphone").putExtra("type", "regist")).setup();
		PublicActivity a = c.recreate().get();
		type(a, R.id.check_phone, phone);
		click(a, R.id.check_getcode);
		type(a, R.id.check_code, sms(phone));
		click(a, R.id.check_handlerup);
		await(a::isFinishing);
		// The extra settle lets any duplicate start arrive before the queue is checked.
		settle(300);
		Intent i = started("setpw");
		assertEquals("regist" + phone, i.getStringExtra("type") + i.getStringExtra("phonenum"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	private static void setpw(PublicActivity p, String pw, String again) {
		type(p, R.id.setpw_pw, pw);
		type(p, R.id.setpw_rpw, again);
		click(p, R.id.setpw_handlerup);
	}

	/**
	 * Opens the set-password page directly, without verification, to reach the server's refusals.
	 */
	private PublicActivity setpwPage(String type, String phone) {
		return open("setpw", new Intent().putExtra("type", type).putExtra("phonenum", phone));
	}

	/** Register and forgot password: SMS code sent and checked, password checks, registe1 and editpw1 with their refusals. */
	@Test
	public void registerAndForgotPassword() throws Exception {
		String phone = newPhone();
		PublicActivity p = verify("regist", phone, true);
		setpw(p, "", "");
		dialogIs("密码为空");
		setpw(p, "abc123", "");
		dialogIs("确认密码为空");
		setpw(p, "abc123", "abc124");
		dialogIs("密码和确认密码不一致");
		setpw(p, "abc123", "abc123");
		dialogIs("操作成功，是否现在登陆?");
		// The new password works for login1 right away.
		assertEquals(1, login1(phone, "abc123"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(p::isFinishing);
		// A second registration for the same phone is refused.
		setpw(setpwPage("regist", phone), "x12345", "x12345");
		toastIs("该号码已注册");
		// The reset path skips the form checks and reuses the phone registered above.
		setpw(p = verify("edit", phone, false), "new456", "new456");
		dialogIs("操作成功，是否现在登陆?");
		assertEquals(1, login1(phone, "new456"));
		// Resetting the password of a phone never registered is refused.
		setpw(setpwPage("edit", newPhone()), "new456", "new456");
		toastIs("不存在该账号");
	}
}
