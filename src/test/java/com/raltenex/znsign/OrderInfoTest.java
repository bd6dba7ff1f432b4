package com.raltenex.znsign;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.raltenex.library.common.Utils;
import com.raltenex.znsign.obj.ObjOrderlist;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class OrderInfoTest extends AppTest {

	private PublicActivity show(String ordernum) {
		ObjOrderlist o = new ObjOrderlist();
		o.setOrdernum(ordernum);
		// The page reads the order number from sp.currentorderlist, so only that field is set.
		sp.currentorderlist = o;
		PublicActivity a = open("orderinfo");
		// Every status text the page sets begins with "订单", including the one for a missing order,
		// so this waits until the reply has been shown.
		await(() -> text(a, R.id.oi_status).startsWith("订单"));
		return a;
	}

	private static String text(PublicActivity a, int id) {
		TextView t = a.findViewById(id);
		// A hidden view reads as "-", so the tests can assert that a button is absent.
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "-";
	}

	private static void clickAndConfirm(PublicActivity a, int id) {
		a.findViewById(id).performClick();
		// Confirms the newest dialog, which is the one the click just opened.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static void awaitToast(String text) {
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static int serverStatus(String num) throws Exception {
		return server("/signapi?action=getorderinfo&ordernum=" + num).getJSONObject("orderinfo").getInt("status");
	}

	/** Pays an order on the server as the billing service would have (set-up only). */
	static void paidOnServer(int uid, String num) throws Exception {
		// handlerpay returns the pay string; its sign and total_fee are fed back to payresult, as
		// a completed payment would call it.
		String pay = server("/signapi?action=handlerpay&userid=" + uid + "&ordernum=" + num).getString("payInfo");
		server("/signapi?action=payresult&out_trade_no=" + num + "&sign=" + field(pay, "sign") + "&total_fee=" + field(pay, "total_fee"));
	}

	private static String field(String s, String name) {
		// Matches name="value" at the start of the string or after an &, so in a="1"&sign="x" the
		// field sign gives x.
		Matcher m = Pattern.compile("(^|&)" + name + "=\"([^\"]*)\"").matcher(s);
		assertTrue(m.find());
		return m.group(2);
	}

	private static String qr(PublicActivity a) throws Exception {
		// Reads the pixels of the picture shown on the page and decodes them with ZXing, so the
		// test checks the code as drawn.
		Bitmap b = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.oi_ordernumimg)).getDrawable()).getBitmap();
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		RGBLuminanceSource src = new RGBLuminanceSource(b.getWidth(), b.getHeight(), px);
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(src))).getText();
	}

	/** Details and QR code of an unpaid order; payment refused, then paid and confirmed by payresult. */
	@Test
	public void payOnline() throws Exception {
		loggedIn();
		String num = OrdersTest.sign("schoolsign", sp.player.getUserid(), 1, 1);
		PublicActivity a = show(num);
		assertEquals("订单状态：未支付", text(a, R.id.oi_status));
		assertEquals("学校：星河驾校", text(a, R.id.oi_schoolname));
		assertEquals("订单编号：" + num, text(a, R.id.oi_ordernum));
		assertEquals("-", text(a, R.id.oi_isokbtn));
		// The code holds a fixed prefix followed by the order number.
		assertEquals("zuonu_ordernum:" + num, qr(a));
		// The payment flag is still false, so the payment is refused, the page closes and the
		// server keeps status 1.
		a.findViewById(R.id.oi_handlerbtn).performClick();
		awaitToast("支付失败,请在个人中心未完成订单里重新支付");
		assertTrue(a.isFinishing());
		assertEquals(1, serverStatus(num));

		// From here on the payment succeeds, and payresult raises the order to status 2.
		PayTask.setPaidForTest(true);
		PublicActivity b = show(num);
		assertEquals("在线支付", text(b, R.id.oi_handlerbtn));
		b.findViewById(R.id.oi_handlerbtn).performClick();
		awaitToast("支付成功");
		assertTrue(b.isFinishing());
		assertEquals(2, serverStatus(num));
	}

	/** Refresh shows a payment made meanwhile; refund asked; a refund the server refuses. */
	@Test
	public void refreshAndRefund() throws Exception {
		loggedIn();
		int uid = sp.player.getUserid();
		String num = OrdersTest.sign("schoolsign", uid, 1, 2), other = OrdersTest.sign("schoolsign", uid, 1, 2);
		PublicActivity a = show(num);
		// Paid after the page has loaded, so only a refresh can show the change.
		paidOnServer(uid, num);
		a.findViewById(R.id.orderinfo_reflushbtn).performClick();
		await(() -> text(a, R.id.oi_status).equals("订单状态：已支付"));
		clickAndConfirm(a, R.id.oi_handlerbtn);
		awaitToast("申请退款成功");
		await(() -> text(a, R.id.oi_status).equals("订单状态：退款中"));
		assertEquals("-", text(a, R.id.oi_handlerbtn));
		// The refund request leaves the server in status 4.
		assertEquals(4, serverStatus(num));

		paidOnServer(uid, other);
		PublicActivity b = show(other);
		assertEquals("申请退款", text(b, R.id.oi_handlerbtn));
		// Asks for the refund on the server first, so the app's own request is then refused with
		// the not-found message.
		server("/signapi?action=getmymoneyback&userid=" + uid + "&ordernum=" + other);
		clickAndConfirm(b, R.id.oi_handlerbtn);
		awaitToast("订单不存在或已使用");
	}

	/** Agency orders: reselect a school, signing up, the partner's 递交驾校, another's orders seen by the partner (logged in or out), an unknown order. */
	@Test
	public void agencyOrders() throws Exception {
		loggedIn();
		int uid = sp.player.getUserid();
		String num = OrdersTest.sign("schoolsign", uid, 2, 4);
		PublicActivity a = show(num);
		assertEquals("在线支付", text(a, R.id.oi_handlerbtn));
		// Confirming the reselect button closes the order, which becomes status 7 on the server.
		clickAndConfirm(a, R.id.oi_isokbtn);
		awaitToast("订单修改成功");
		await(() -> text(a, R.id.oi_status).equals("订单状态：已关闭"));
		assertEquals(7, serverStatus(num));

		// A companysign order with class 0 is shown as still being signed up.
		String signed = OrdersTest.sign("companysign", uid, 2, 0);
		PublicActivity b = show(signed);
		assertEquals("订单状态：正在报名中，请稍后", text(b, R.id.oi_status));
		assertEquals("-", text(b, R.id.oi_handlerbtn));
		// Logs in as the partner account; the wait below ends when its user id, 902, is set.
		sp.handlerlogin(app.getString(R.string.service_url) + "/api?action=login1&username=19900000902&password="
				+ Utils.string2MD5("123456"), app);
		await(() -> sp.player.getUserid() == 902);
		// Opening the partner page loads sp.hezuoer, which the next show needs in order to treat
		// the order as the partner's.
		open("hezuo");
		await(() -> sp.hezuoer != null);
		PublicActivity c = show(signed);
		assertEquals("订单状态： 学员报名", text(c, R.id.oi_status));
		c.findViewById(R.id.oi_handlerbtn).performClick();
		// The partner's button starts the hz_addtoschool page rather than paying.
		assertEquals("hz_addtoschool", shadowOf(c).getNextStartedActivity().getStringExtra("kind"));

		String paid = OrdersTest.sign("schoolsign", uid, 1, 1), unpaid = OrdersTest.sign("schoolsign", uid, 1, 1);
		paidOnServer(uid, paid);
		PublicActivity e = show(paid);
		assertEquals("订单状态：已支付", text(e, R.id.oi_status));
		assertEquals("-", text(e, R.id.oi_handlerbtn));
		// Clearing player stands for a logout that keeps the loaded school, so the page must still
		// show the school but no action button.
		sp.player = null; // logged out in the settings, the hub's school kept
		PublicActivity f = show(unpaid);
		assertEquals("学校：星河驾校|-", text(f, R.id.oi_schoolname) + "|" + text(f, R.id.oi_handlerbtn));
		// The page stores the fetched order in sp.currentorderinfo even when nobody is logged in.
		assertEquals(unpaid, sp.currentorderinfo.getOrdernum());

		// Opens with the order number left over from the last show; that number is changed only
		// after the page exists, so the refresh fetches "none".
		PublicActivity d = open("orderinfo");
		sp.currentorderlist.setOrdernum("none");
		d.findViewById(R.id.orderinfo_reflushbtn).performClick();
		await(() -> text(d, R.id.oi_status).equals("订单不存在"));
	}
}
