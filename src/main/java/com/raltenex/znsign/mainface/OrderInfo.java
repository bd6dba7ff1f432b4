/*
 * Shows one sign-up order's details and lets the user act on it. The constructor binds the views
 * and requests the order by the number in `sp.currentorderlist`. The reply is parsed in
 * `handlerdate`, which fills the labels, draws the order number as a QR code and stores the parsed
 * order in `sp.currentorderinfo`. It also picks which action buttons to show. Button clicks go
 * through `onClick` and send further requests built from `sp.currentorderinfo`, so they work only
 * after a successful load. Payment runs `PayTask` on a worker thread and posts its result to
 * `mHandler`, which forwards the signed fields to the server.
 */
package com.raltenex.znsign.mainface;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.raltenex.library.common.HandlerNet;
import com.raltenex.library.common.Utils;
import com.raltenex.znsign.PublicActivity;
import com.raltenex.znsign.R;
import com.raltenex.znsign.common.SourcePanel;
import com.raltenex.znsign.common.openapi.PayResult;
import com.raltenex.znsign.common.openapi.SignUtils;
import com.raltenex.znsign.obj.ObjOrderinfo;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 订单详情
 */
public class OrderInfo implements View.OnClickListener {

	private Context context;
	private ImageView ordernumimg;
	private ImageView reflushbtn;
	private TextView schoolname;
	private TextView classname;
	private TextView studentname;
	private TextView studenttel;
	private TextView ordertime;
	private TextView ordernum;
	private TextView xuefei;
	/**
	 * Shown only for an unpaid order that belongs to the user and has power 1; clicking it asks to
	 * change the school.
	 */
	private TextView isokbtn;
	private TextView status;
	private TextView ordermoney;
	/**
	 * Its label, set when order details load, decides which of three actions `onClick` runs.
	 */
	private TextView handlerbtn;
	private View v;
	/**
	 * Shared session state: `version`, `player`, `hezuoer`, `currentorderlist` (which order to
	 * load) and `currentorderinfo` (the loaded order that the actions read).
	 */
	private SourcePanel sp;
	private Intent intent = new Intent();
	
	public OrderInfo(Context context,View v,SourcePanel sp) {
		this.context=context;
		this.v=v;
		this.sp=sp;
		
		ordernumimg=(ImageView)v.findViewById(R.id.oi_ordernumimg);
		reflushbtn=(ImageView)v.findViewById(R.id.orderinfo_reflushbtn);
		schoolname=(TextView)v.findViewById(R.id.oi_schoolname);
		classname=(TextView)v.findViewById(R.id.oi_classname);
		xuefei=(TextView)v.findViewById(R.id.oi_xuefei);
		isokbtn=(TextView)v.findViewById(R.id.oi_isokbtn);
		status=(TextView)v.findViewById(R.id.oi_status);
		handlerbtn=(TextView)v.findViewById(R.id.oi_handlerbtn);
		ordernum=(TextView)v.findViewById(R.id.oi_ordernum);
		ordertime=(TextView)v.findViewById(R.id.oi_addtime);
		studentname=(TextView)v.findViewById(R.id.oi_studentname);
		studenttel=(TextView)v.findViewById(R.id.oi_studenttel);
		ordermoney=(TextView)v.findViewById(R.id.oi_totalmoney);
		
		// Both buttons stay hidden until a reply has filled `sp.currentorderinfo`, which their
		// requests read.
		handlerbtn.setVisibility(View.GONE);
		isokbtn.setVisibility(View.GONE);
		
		handlerbtn.setOnClickListener(this);
		isokbtn.setOnClickListener(this);
		reflushbtn.setOnClickListener(this);
		
		// The first load is keyed by `currentorderlist`, because `currentorderinfo` is only
		// written by this request's reply.
		handlerdate("getorderinfo", context.getString(R.string.service_url)+"/signapi?action=getorderinfo&version="+sp.version+"&type=android&ordernum="+sp.currentorderlist.getOrdernum(), "正在获取订单详情");
		
	}

	/**
	 * Encodes `str` as a square QR code sized to the screen width minus 30, for example 1050 by
	 * 1050 on a 1080-pixel screen, and puts it in `ordernumimg`. Throws `WriterException` if
	 * encoding fails.
	 */
	public void CreateImage(String str)
			throws WriterException {
		int screenwidth = Utils.getScreenWidth(context);
		BitMatrix matrix = new MultiFormatWriter().encode(str,
				BarcodeFormat.QR_CODE, screenwidth - 30, screenwidth - 30);

		int width = matrix.getWidth();
		int height = matrix.getHeight();

		// Pixels are stored row-major, so the module at x=3, y=2 in a 1050-wide matrix goes to
		// index 2*1050+3 = 2103.
		int[] pixels = new int[width * height];

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (matrix.get(x, y)) {
					pixels[y * width + x] = Color.BLACK;
				} else {
					pixels[y * width + x] = Color.WHITE;
				}

			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		ordernumimg.setImageBitmap(bitmap);
	}

	@Override
	public void onClick(View v) {
		// Checks the clicked view against each button with three separate tests; the checks don't
		// share state.
		if(v==isokbtn){
			AlertDialog.Builder builder = new AlertDialog.Builder(
					context);
			builder.setTitle("重新推荐驾校");
			builder.setMessage("是否确定重选驾校？")
					.setPositiveButton("重选",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									// The server identifies the order by `id` and `ordernum`; on
									// success the reply handler reloads the details.
									handlerdate("changeschool", context.getString(R.string.service_url)+"/signapi?action=changeschool&version="+sp.version+"&type=android&userid="+sp.player.getUserid()+"&id="+sp.currentorderinfo.getId()+"&ordernum="+sp.currentorderinfo.getOrdernum(), "正在修改订单");
									
								}

							}).setNegativeButton("取消", null).show();
		}
		// The label comparisons must match the exact strings set in the `getorderinfo` branch of
		// `handlerdate`; changing one side without the other disables that action.
		if(v==handlerbtn){
			// This label is only given to a partner whose school matches the order's school while
			// the status is 0.
			if(handlerbtn.getText().equals("递交驾校")){
				Intent intent=new Intent();
				intent.putExtra("kind", "hz_addtoschool");
				intent.setClass(context, PublicActivity.class);
				context.startActivity(intent);
			}
			else if(handlerbtn.getText().equals("在线支付")){
				// The reply carries `payInfo`, which the `handlerpay` branch of `handlerdate`
				// passes to the payment SDK.
				handlerdate("handlerpay", context.getString(R.string.service_url)+"/signapi?action=handlerpay&version="+sp.version+"&type=android&userid="+sp.player.getUserid()+"&id="+sp.currentorderinfo.getId()+"&ordernum="+sp.currentorderinfo.getOrdernum()+"&price="+sp.currentorderinfo.getPrice(),
						"正在获取订单详情");
			}
			else if(handlerbtn.getText().equals("申请退款")){
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("退款提示");
				builder.setMessage("您正在申请退款，是否继续？")
						.setPositiveButton("退款",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										// Refunds are requested by class id, school id and order
										// number, not by order id.
										handlerdate("getmymoneyback", context.getString(R.string.service_url)+
												"/signapi?action=getmymoneyback&version="+sp.version+"&type=android&userid="+sp.player.getUserid()+"&classid="+sp.currentorderinfo.getClassid()+"&schoolid="+sp.currentorderinfo.getSchoolid()+"&ordernum="+sp.currentorderinfo.getOrdernum(),
												"正在申请退款");
									}

								}).setNegativeButton("取消", null).show();
			}
		}
		if(v==reflushbtn){
			handlerdate("getorderinfo",
					context.getString(R.string.service_url) + "/signapi?action=getorderinfo&version="
							+ sp.version + "&type=android&ordernum="
							+ sp.currentorderlist.getOrdernum(),
					"正在刷新订单详情");
		}
	}
	

	/**
	 * Sends `neturl` through `HandlerNet` with `notice` as its message. On a non-null reply it
	 * reads the integer `result`: 1 runs the success step chosen by `kind`, 2 to 4 show fixed
	 * messages, and any other value shows a failure. A parse error, missing key or wrong JSON type
	 * is caught and shown as a generic error.
	 */
	private void handlerdate(final String kind, String neturl, String notice) {
		HandlerNet chn = new HandlerNet(neturl,
				context, notice);
		chn.setcomlistener(new HandlerNet.OnComPlate() {

			@Override
			public void handlererror() {

			}

			@Override
			public void complate(Object o) {
				if (o != null) {
					System.out.println(o.toString());
					try {
						JSONTokener jsonParser = new JSONTokener(
								o.toString());
						// A reply whose top value isn't an object fails this cast and goes to the
						// generic catch.
						JSONObject reply = (JSONObject) jsonParser
								.nextValue();
						System.out.println(o.toString());
						int code = reply.getInt("result");
						if (code == 1) {
							if (kind.equals("changeschool")) {
								Toast.makeText(context, "订单修改成功", Toast.LENGTH_SHORT).show();

								// Reloads the order so the status and buttons show the changed
								// order and `sp.currentorderinfo` is replaced.
								handlerdate("getorderinfo",
										context.getString(R.string.service_url)
												+ "/signapi?action=getorderinfo&version="
												+ sp.version
												+ "&type=android&ordernum="
												+ sp.currentorderlist
														.getOrdernum(),
										"正在刷新订单详情");
							} else if (kind.equals("getmymoneyback")) {
								Toast.makeText(context, "申请退款成功", Toast.LENGTH_SHORT).show();
								// Reloads the order after the refund request is accepted, so the
								// screen shows its new status.
								handlerdate("getorderinfo",
										context.getString(R.string.service_url)
												+ "/signapi?action=getorderinfo&version="
												+ sp.version
												+ "&type=android&ordernum="
												+ sp.currentorderlist
														.getOrdernum(),
										"正在刷新订单详情");
							} else if (kind.equals("getorderinfo")) {
								// Any missing field throws before the screen is touched, so the
								// earlier labels, buttons and `sp.currentorderinfo` stay as they
								// were.
								JSONObject objjson = reply
										.getJSONObject("orderinfo");
								ObjOrderinfo obj = new ObjOrderinfo();
								obj.setId(objjson.getInt("id"));
								obj.setUserid(objjson.getInt("userid"));
								obj.setNickname(objjson.getString("nickname"));
								obj.setPhonenum(objjson.getString("phonenum"));
								obj.setAddress(objjson.getString("address"));
								obj.setInfo(objjson.getString("info"));
								obj.setPower(objjson.getInt("power"));
								obj.setOrdernum(objjson.getString("ordernum"));
								obj.setPayorder(objjson.getString("payorder"));
								obj.setStatus(objjson.getInt("status"));
								obj.setSchoolname(objjson.getString("schoolname"));
								obj.setClassname(objjson.getString("classname"));
								obj.setClassid(objjson.getInt("classid"));
								obj.setSchoolid(objjson.getInt("schoolid"));
								obj.setPrice(objjson.getDouble("price"));
								obj.setAddtime(objjson.getDouble("addtime"));
								obj.setChangetime(objjson.getDouble("changetime"));

								// Resetting both buttons first keeps a reload from leaving a
								// button that the new status doesn't allow.
								handlerbtn.setVisibility(View.GONE);
								isokbtn.setVisibility(View.GONE);
							
							
								// A `WriterException` from encoding is caught by the outer
								// handler, and the labels below are then not updated.
								CreateImage("zuonu_ordernum:" + obj.getOrdernum());
								// Payment and refund are offered only to the order's own user; a
								// partner whose player is gone (logged out) only sees the order.
								boolean isown = sp.player != null && obj.getUserid() == sp.player.getUserid();
								// With status 0, a partner from another school, or a session with
								// neither partner nor player, leaves the status text as it was.
								if (obj.getStatus() == 0) {// 学员报名
									if (sp.hezuoer != null) {
										if (obj.getSchoolid() == sp.hezuoer.getSchoolid()) {
											status.setText("订单状态： 学员报名");
											handlerbtn.setText("递交驾校");
											handlerbtn.setVisibility(View.VISIBLE);
										}
									} else if (sp.player != null) {
										if (obj.getUserid() == sp.player.getUserid()) {
											status.setText("订单状态：正在报名中，请稍后");
										} else {
											status.setText("订单状态：未知状态");
										}
									}
								} else if (obj.getStatus() == 1) {// 未付款,自己可以支付
									// Example: for the user's own order, power 1 shows both the
									// change-school and pay buttons, while power 0 shows only pay.
									status.setText("订单状态：未支付");
									if (isown) {
										if (obj.getPower() == 1) {
											isokbtn.setVisibility(View.VISIBLE);
										}
										handlerbtn.setText("在线支付");
										handlerbtn.setVisibility(View.VISIBLE);
									}

								} else if (obj.getStatus() == 2) {// 已付款,可以退款
									status.setText("订单状态：已支付");

									if (isown) {
										handlerbtn.setText("申请退款");
										handlerbtn.setVisibility(View.VISIBLE);
									}

								} else if (obj.getStatus() == 3) {// 已报道
									status.setText("订单状态：已报道");
								} else if (obj.getStatus() == 4) {// 退款中
									status.setText("订单状态：退款中");
								} else if (obj.getStatus() == 5) {// 退款完成
									status.setText("订单状态：退款完成");
								} else if (obj.getStatus() == 6) {// 课程不存在
									// Status 6 has no prefix, unlike the other states; a value
									// above 7 leaves the status text unchanged.
									status.setText("课程不存在");
								} else if (obj.getStatus() == 7) {// 订单已关闭
									status.setText("订单状态：已关闭");
								}
								// Resets the colour because the not-found and failure branches
								// turn the status red.
								status.setTextColor(Color.BLACK);
								schoolname.setText("学校：" + obj.getSchoolname());
								classname.setText("课程：" + obj.getClassname());
								xuefei.setText("学费："
										+ String.valueOf(obj.getPrice()));

								// The double timestamp is cast to `long` before formatting, so any
								// fraction is dropped.
								ordertime.setText("下单时间："
										+ Utils.getDateToString(
												(long) obj.getAddtime(),
												"yyyy-MM-dd  HH:mm:ss"));
								ordernum.setText("订单编号：" + obj.getOrdernum());
								studentname.setText("学员姓名：" + obj.getNickname());
								studenttel.setText("学员电话：" + obj.getPhonenum());
								ordermoney.setText("订单总额："
										+ String.valueOf(obj.getPrice()));

							
								// Stored last, so the action buttons only ever read an order whose
								// fields all parsed.
								sp.currentorderinfo = obj;
							} else if (kind.equals("handlerpay")) {
								// Kept in a field so the worker thread's runnable can read it;
								// `pay` blocks, so it runs off the calling thread.
								payinfo=reply.getString("payInfo");
								Runnable payRunnable = new Runnable() {

							        @Override
							        public void run() {
							            // 构造PayTask 对象
							            PayTask alipay = new PayTask((PublicActivity)context);
							            // 调用支付接口，获取支付结果
							            String result = alipay.pay(payinfo, true);

							            // `what = 1` is the only case `mHandler` handles; the
							            // result string travels in `obj`.
							            Message msg = new Message();
							            msg.what = 1;
							            msg.obj = result;
							            mHandler.sendMessage(msg);
							        }
							    };

							    // 在子线程中调用支付
							    Thread payThread = new Thread(payRunnable);
							    payThread.start();
							}

						} else if (code == 2) {
							// Code 2 means the order is missing or used; the loading request shows
							// this in red in the status line rather than as a toast.
							if (kind.equals("changeschool")
									|| kind.equals("getmymoneyback")) {
								Toast.makeText(context, "订单不存在或已使用", Toast.LENGTH_SHORT).show();
							} else if (kind.equals("getorderinfo")) {
								status.setText("订单不存在");
								status.setTextColor(Color.RED);
							}

						} else if (code == 3) {
							// Codes 3 and 4 show the same toast whatever the request kind.
							Toast.makeText(context, "课程不存在", Toast.LENGTH_SHORT).show();
						} else if (code == 4) {
							Toast.makeText(context, "信息核对不通过", Toast.LENGTH_SHORT).show();
						} else {
							// Any other result code shows a red status for a load and a short
							// message for the actions.
							if (kind.equals("getorderinfo")) {
								status.setText("获取订单详情失败");
								status.setTextColor(Color.RED);
							} else {
								Toast.makeText(context, "操作失败", Toast.LENGTH_SHORT).show();
							}

						}
					} catch (Exception e) {
						Toast.makeText(context, "系统错误", Toast.LENGTH_SHORT).show();
					}
				}
			}

		});
	}
	
	
	/**
	 * Written in the `handlerpay` branch just before the worker thread starts, then read by that
	 * thread.
	 */
	private String payinfo="";

    /**
     * Created with the no-argument constructor, so it handles messages on the looper of the thread
     * that built this object; this brings the payment result back from the worker thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1: {
                PayResult payResult = new PayResult(
                        (String) msg.obj);
                // The raw result string is searched by `SignUtils.gatValue` for each field sent to
                // the server.
                String resultInfo = payResult.getResult();
                String resultStatus = payResult.getResultStatus();
                // resultStatus 为“9000”代表支付成功
                if (TextUtils.equals(resultStatus, "9000")) {
                	// On success the signature, trade number, partner, seller and total are sent
                	// to the server together with the school and class ids from
                	// `sp.currentorderinfo`.
                	HandlerNet handlernet=new HandlerNet(context.getString(R.string.service_url)+"/signapi?"
                			+ "action=payresult&version="+sp.version+"&type=android&userid="+sp.player.getUserid()+ "&schoolid="+sp.currentorderinfo.getSchoolid()+"&classid="+sp.currentorderinfo.getClassid()+"&sign="+SignUtils.gatValue(resultInfo, "sign")
                			+"&out_trade_no="+SignUtils.gatValue(resultInfo, "out_trade_no")+"&partner="+SignUtils.gatValue(resultInfo, "partner")
                			+"&seller_id="+SignUtils.gatValue(resultInfo, "seller_id")
                			+"&total_fee="+SignUtils.gatValue(resultInfo, "total_fee"), context,"正在同步服务器");
                	handlernet.setcomlistener(new HandlerNet.OnComPlate() {
                		
						@Override
						public void handlererror() {
							
						}
						
						@Override
						public void complate(Object o) {
							if(o!=null){
								System.out.println(o.toString());
								try {
									JSONTokener jsonParser = new JSONTokener(o.toString());
									JSONObject reply = (JSONObject) jsonParser.nextValue();
									System.out.println(o.toString());
									int code = reply.getInt("result");
									// Closes the activity only after the server confirms.
									// Otherwise the server's "msg" is shown, and a reply that can't
									// be read shows a generic error.
									if (code == 1) {
										Toast.makeText(context, "支付成功", Toast.LENGTH_SHORT).show();
										((PublicActivity)context).finish();
									}else {
										// Any result other than 1 needs a `msg` field; if it is
										// missing, the catch below shows the generic error.
										String message=reply.getString("msg");
										Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
									}
								} catch (Exception e) {
									Toast.makeText(context, "系统错误", Toast.LENGTH_SHORT).show();
								}
							}
							
						}
					});

                    
                } else {
                    // “8000”代表支付结果确认中
                    if (TextUtils.equals(resultStatus, "8000")) {
                        // While the result is still being confirmed, the activity stays open and
                        // nothing is sent to the server.
                        Toast.makeText(context, "支付结果确认中", Toast.LENGTH_SHORT)
                                .show();

                    } else {
                        // 其他值视为支付失败
                        Toast.makeText(context, "支付失败,请在个人中心未完成订单里重新支付", Toast.LENGTH_SHORT).show();
                        ((PublicActivity)context).finish();
                    }
                }
                // Any other status closes the activity after the message, so the user has to retry
                // from their unfinished orders.
                break;
            }
            default:
                break;
            }
        };
    };
	

}
