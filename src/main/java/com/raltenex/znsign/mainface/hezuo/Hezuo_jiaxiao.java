/*
 * The constructor binds the views, then either asks for a login or calls getmyschool. The reply
 * sets sp.hezuoer and shows one of three mutually exclusive panels: noticetxt (loading, error or
 * login prompt, tap to retry), noneview (no school yet) or mainview (the school). onResume reloads
 * when flags mark the data as stale, and isrun keeps only one request in flight. Buttons open
 * PublicActivity pages; the school buttons do nothing until a school is loaded. addpic decodes the
 * check-in photo's QR code and opens the result page for that order.
 */
package com.raltenex.znsign.mainface.hezuo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.raltenex.library.common.FQReceiveThread;
import com.raltenex.library.common.HandlerNet;
import com.raltenex.library.common.Utils;
import com.raltenex.znsign.PublicActivity;
import com.raltenex.znsign.R;
import com.raltenex.znsign.common.SourcePanel;
import com.raltenex.znsign.obj.ObjImg;
import com.raltenex.znsign.obj.Obj_hezuoer;

import java.util.EnumMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Partner hub: loads the logged-in player's own school (getmyschool) into sp.hezuoer. Without one
 * it offers to add a driving school or an agency; with one it shows the school and opens its
 * pages, and checks a student in by reading the order QR code on a photo.
 */
public class Hezuo_jiaxiao implements View.OnClickListener {
	/** Text of the order QR code drawn by OrderInfo, followed by the order number. */
	private static final String ORDER_PREFIX = "zuonu_ordernum:";

	private Context context;
	/**
	 * Shared state read or written here: player (null when logged out), hezuoer, isreflushhezuo,
	 * piclistarr and version.
	 */
	private SourcePanel sp;
	private TextView noticetxt, nametxt, statustxt;
	private LinearLayout noneview, mainview;
	private ImageView logo;
	private View addschoolbtn, addagencybtn;
	private View editbtn, renzhengbtn, classbtn, studentbtn, moneybtn, picsbtn, checkinbtn, helpbtn;
	/** True while a getmyschool request is on its way. */
	private boolean isrun = false;
	/** The user whose school was last asked for; -1 when none was. */
	private int loadeduserid = -1;
	/** Set when the pictures page is opened, since deleting there does not raise isreflushhezuo. */
	private boolean reloadonresume = false;

	public Hezuo_jiaxiao(Context _context, View v, SourcePanel _sp) {
		context = _context;
		sp = _sp;
		noticetxt = (TextView) v.findViewById(R.id.hzjx_notice);
		noneview = (LinearLayout) v.findViewById(R.id.hzjx_none);
		mainview = (LinearLayout) v.findViewById(R.id.hzjx_main);
		logo = (ImageView) v.findViewById(R.id.hzjx_logo);
		nametxt = (TextView) v.findViewById(R.id.hzjx_name);
		statustxt = (TextView) v.findViewById(R.id.hzjx_status);
		addschoolbtn = v.findViewById(R.id.hzjx_addschool);
		addagencybtn = v.findViewById(R.id.hzjx_addagency);
		editbtn = v.findViewById(R.id.hzjx_edit);
		renzhengbtn = v.findViewById(R.id.hzjx_renzheng);
		classbtn = v.findViewById(R.id.hzjx_class);
		studentbtn = v.findViewById(R.id.hzjx_student);
		moneybtn = v.findViewById(R.id.hzjx_money);
		picsbtn = v.findViewById(R.id.hzjx_pics);
		checkinbtn = v.findViewById(R.id.hzjx_checkin);
		helpbtn = v.findViewById(R.id.hzjx_help);

		noticetxt.setOnClickListener(this);
		addschoolbtn.setOnClickListener(this);
		addagencybtn.setOnClickListener(this);
		editbtn.setOnClickListener(this);
		renzhengbtn.setOnClickListener(this);
		classbtn.setOnClickListener(this);
		studentbtn.setOnClickListener(this);
		moneybtn.setOnClickListener(this);
		picsbtn.setOnClickListener(this);
		checkinbtn.setOnClickListener(this);
		helpbtn.setOnClickListener(this);

		// When logged out, any school is cleared and a login is asked for at once; otherwise the
		// school is loaded.
		if (sp.player == null) {
			showlogin();
			asklogin();
		} else {
			getmyschool();
		}
	}

	/**
	 * Reloads the school when another page changed it (sp.isreflushhezuo, which is cleared here),
	 * after the pictures page, or when the logged-in player differs from the one last loaded.
	 */
	public void onResume() {
		if (sp.player == null) {
			showlogin();
			return;
		}
		// Example: logging out and back in as another player changes getUserid, so the previous
		// player's school is not kept.
		if (sp.isreflushhezuo || reloadonresume || loadeduserid != sp.player.getUserid()) {
			getmyschool();
		}
	}

	private void getmyschool() {
		if (sp.player == null) {
			showlogin();
			return;
		}
		// The flags are cleared before the isrun check, so a resume during a request does not
		// start a second request.
		sp.isreflushhezuo = false;
		reloadonresume = false;
		if (isrun) {
			return;
		}
		isrun = true;
		if (loadeduserid != sp.player.getUserid()) {
			// another player's school must not stay on show
			sp.hezuoer = null;
		}
		loadeduserid = sp.player.getUserid();
		// A school already on show stays visible while it refreshes; the loading notice appears
		// only when there is nothing to show.
		if (sp.hezuoer == null) {
			shownotice("正在获取驾校信息");
		}
		HandlerNet net = new HandlerNet(context.getString(R.string.service_url)
				+ "/signapi?action=getmyschool&version=" + sp.version
				+ "&type=android&userid=" + sp.player.getUserid(), context, "正在获取驾校信息");
		// Both complate and handlererror clear isrun, so a new request can start after either
		// outcome.
		net.setcomlistener(new HandlerNet.OnComPlate() {
			@Override
			public void complate(Object result) {
				isrun = false;
				if (result == null) {
					shownotice("获取驾校信息失败，点击重试");
					return;
				}
				System.out.println(result.toString());
				try {
					JSONTokener jsonParser = new JSONTokener(result.toString());
					JSONObject reply = (JSONObject) jsonParser.nextValue();
					// A result of 1 carries a school, 0 means the player has none, and any other
					// value is shown as a failure with retry.
					int code = reply.getInt("result");
					if (code == 1) {
						JSONObject objjson = reply.getJSONObject("school");
						Obj_hezuoer obj = new Obj_hezuoer();
						obj.setSchoolid(objjson.getInt("schoolid"));
						obj.setAddress(objjson.getString("address"));
						obj.setUserid(objjson.getInt("userid"));
						obj.setCity(objjson.getString("city"));
						obj.setProvince(objjson.getString("province"));
						obj.setDistrict(objjson.getString("district"));
						obj.setInfo(objjson.getString("info"));
						obj.setLogo(objjson.getString("logo"));
						obj.setPiclist(objjson.getString("piclist"));
						obj.setSchoolname(objjson.getString("schoolname"));
						obj.setTel(objjson.getString("tel"));
						obj.setStatus(objjson.getInt("status"));
						obj.setRzmsg(objjson.getString("rzmsg"));
						obj.setPower(objjson.getInt("power"));
						// Every field except appurl is required. A missing one throws, and the
						// catch shows the retry notice without touching sp.hezuoer.
						obj.setAppurl(objjson.optString("appurl", ""));
						sp.hezuoer = obj;
						showschool();
					} else if (code == 0) {
						// no school yet: the add form must start empty
						sp.hezuoer = null;
						shownone();
					} else {
						shownotice("获取驾校信息失败，点击重试");
					}
				} catch (Exception e) {
					e.printStackTrace();
					shownotice("获取驾校信息失败，点击重试");
				}
			}

			@Override
			public void handlererror() {
				isrun = false;
				shownotice("网络连接失败，点击重试");
			}
		});
	}

	/**
	 * Shows only the notice, hiding the other two panels.
	 */
	private void shownotice(String text) {
		noticetxt.setText(text);
		noticetxt.setVisibility(View.VISIBLE);
		noneview.setVisibility(View.GONE);
		mainview.setVisibility(View.GONE);
	}

	private void showlogin() {
		// the school belongs to the player who is no longer logged in
		sp.hezuoer = null;
		loadeduserid = -1;
		shownotice("您尚未登陆，点击登陆");
	}

	private void shownone() {
		noticetxt.setVisibility(View.GONE);
		mainview.setVisibility(View.GONE);
		noneview.setVisibility(View.VISIBLE);
	}

	private void showschool() {
		final Obj_hezuoer school = sp.hezuoer;
		noticetxt.setVisibility(View.GONE);
		noneview.setVisibility(View.GONE);
		mainview.setVisibility(View.VISIBLE);
		nametxt.setText(school.getSchoolname());
		// Power 0 is a driving school and any other value an agency, matching the 0 and 1 the add
		// buttons pass to openinfo.
		statustxt.setText((school.getPower() == 0 ? "驾校" : "代理机构") + "  认证状态：" + school.getRzmsg());
		// The previous logo is cleared first, so a school without a logo, or one whose logo is
		// still loading, shows none.
		logo.setImageBitmap(null);
		if (school.getLogo().length() > 0) {
			new FQReceiveThread(context.getString(R.string.service_url) + "/" + school.getLogo(), 0,
					new Handler() {
						@Override
						public void handleMessage(Message msg) {
							// Only what == 1 is treated as carrying a Bitmap in obj; other
							// messages are ignored.
							if (msg.what == 1) {
								Bitmap bitmap = (Bitmap) msg.obj;
								// skip a logo that arrives after the school was reloaded
								if (bitmap != null && sp.hezuoer == school) {
									logo.setImageBitmap(Utils.getcirclerect(bitmap, 10));
								}
							}
						}
					}).start();
		}
	}

	private void asklogin() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("提示");
		builder.setMessage("您尚未登陆，是否现在登陆?")
				.setPositiveButton("登陆", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						open("login");
					}
				}).setNegativeButton("否", null).show();
	}

	/**
	 * PublicActivity receives the page name as the "kind" extra.
	 */
	private void open(String kind) {
		Intent intent = new Intent();
		intent.putExtra("kind", kind);
		intent.setClass(context, PublicActivity.class);
		context.startActivity(intent);
	}

	/**
	 * power is 0 for a driving school and 1 for an agency; action is "addschool" or "editschool".
	 */
	private void openinfo(int power, String action) {
		Intent intent = new Intent();
		intent.putExtra("kind", "hezuo_jx_info");
		intent.putExtra("power", power);
		intent.putExtra("action", action);
		intent.setClass(context, PublicActivity.class);
		context.startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// The notice doubles as the retry button and the login button.
		if (v == noticetxt) {
			if (sp.player == null) {
				asklogin();
			} else {
				getmyschool();
			}
			return;
		}
		if (v == addschoolbtn) {
			openinfo(0, "addschool");
			return;
		} else if (v == addagencybtn) {
			openinfo(1, "addschool");
			return;
		}
		// every other button needs the loaded school
		if (sp.player == null || sp.hezuoer == null) {
			return;
		}
		if (v == editbtn) {
			openinfo(sp.hezuoer.getPower(), "editschool");
		} else if (v == renzhengbtn) {
			open("hezuo_jx_renzheng");
		} else if (v == classbtn) {
			open("hz_class");
		} else if (v == studentbtn) {
			open("hz_xueyuan");
		} else if (v == moneybtn) {
			open("hz_money");
		} else if (v == picsbtn) {
			// The list is filled before the page opens, so the page sees the current pictures.
			// reloadonresume makes the next onResume fetch the school again.
			fillpiclist();
			reloadonresume = true;
			open("piclistview");
		} else if (v == helpbtn) {
			open("help");
		} else if (v == checkinbtn) {
			((PublicActivity) context).handlerphoto(12);
		}
	}

	/**
	 * Rebuilds sp.piclistarr from the school's piclist (server paths joined by commas). Each picture's serviceurl is its path on the server and its neturl the full
	 * address service_url + "/" + path.
	 */
	private void fillpiclist() {
		// Example: a piclist of "a.jpg,,b.jpg" gives two pictures. An empty piclist splits into
		// one empty string, which is skipped, leaving the list empty.
		sp.piclistarr.clear();
		for (String path : sp.hezuoer.getPiclist().split(",")) {
			if (path.length() > 0) {
				ObjImg obj = new ObjImg();
				obj.setServiceurl(path);
				obj.setNeturl(context.getString(R.string.service_url) + "/" + path);
				sp.piclistarr.add(obj);
			}
		}
	}

	/**
	 * Receives the cropped check-in photo. A QR code reading "zuonu_ordernum:<number>" opens the
	 * check-in result page for that order; anything else says no order code was found.
	 */
	public void addpic(Bitmap pic) {
		String ordernum = readordernum(pic);
		if (ordernum == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("提示");
			builder.setMessage("未识别到订单二维码，请重新拍摄").setPositiveButton("确定", null).show();
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("kind", "hezuo_result");
		intent.putExtra("ordernum", ordernum);
		intent.setClass(context, PublicActivity.class);
		context.startActivity(intent);
	}

	/**
	 * The order number in the picture's QR code, or null when the picture holds no order code.
	 */
	private static String readordernum(Bitmap pic) {
		if (pic == null) {
			return null;
		}
		String text = decodeqr(pic);
		if (text == null) {
			return null;
		}
		text = text.trim();
		// Example: " zuonu_ordernum: 123 " yields "123". The prefix alone, or any text without the
		// prefix, yields null.
		if (!text.startsWith(ORDER_PREFIX)) {
			return null;
		}
		String ordernum = text.substring(ORDER_PREFIX.length()).trim();
		return ordernum.length() > 0 ? ordernum : null;
	}

	private static String decodeqr(Bitmap pic) {
		int width = pic.getWidth();
		int height = pic.getHeight();
		int[] pixels = new int[width * height];
		// Pixels are read row by row as ARGB ints, the form RGBLuminanceSource expects.
		pic.getPixels(pixels, 0, width, 0, 0, width, height);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// MultiFormatReader tries every format it supports, and TRY_HARDER spends more time on
		// each image. readordernum then rejects any decoded text that lacks the order prefix.
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(width, height, pixels))), hints).getText();
		} catch (Exception e) {
			// no code in the picture
			return null;
		}
	}
}
