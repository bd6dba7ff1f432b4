/*
 * Builds a sign-up form for the class held in sp.currentclass at the school in sp.currentschool,
 * using the widgets inside the view passed to the constructor. It first turns away users who are
 * not logged in and users who own the school. The school logo is downloaded on a background thread
 * and posted back through handler. A three-step picker fills province, city and district from the
 * local area_table. Submitting sends the encoded form to signapi as one GET URL. For type
 * "school", the reply's payInfo is paid through Alipay's PayTask on a worker thread, and mHandler
 * sends the outcome back to the server.
 */
package com.raltenex.znsign.mainface;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.raltenex.library.common.HandlerNet;
import com.raltenex.library.common.Utils;
import com.raltenex.znsign.PublicActivity;
import com.raltenex.znsign.R;
import com.raltenex.znsign.common.HandlerInfoSql;
import com.raltenex.znsign.common.SourcePanel;
import com.raltenex.znsign.common.openapi.PayResult;
import com.raltenex.znsign.common.openapi.SignUtils;
import com.raltenex.znsign.obj.AreaObj;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Baoming implements OnClickListener{
	private Context context ;
	private SourcePanel sp;
	private TextView schoolnametxt,classnametxt,chexingtxt,pricetxt,arealabel;
	private Button bmbtn;
	private LinearLayout adlistview;
	private EditText username,userphone,useraddress,userinfo;
	private LinearLayout areabtn;
	private ImageView logo;
	private Intent intent = new Intent();
	private HandlerInfoSql his;
	private AlertDialog ad;
	private LinearLayout zhifubao;
	private TextView huodaofukuan;
	/**
	 * Decides which payment panel is shown and which sign-up action is sent. A value other than
	 * "school" or "company" shows neither panel and submits as schoolsign.
	 */
	private String type = ""; //school company
	
	//支付标
	private String ordernum = "";
	private String payinfo = "";
	//地区
	private String province = "";
	private String city = "";
	private String area = "";
	private int parentid = 0;

	/**
	 * Runs on the main thread. A what of 1 carries the logo from ReceiveThread; a null bitmap
	 * leaves the logo unchanged, and it is passed through Utils.getcirclerect with 10 before
	 * display.
	 */
	public Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what)
			{
				case 1:
					Bitmap bitmap = (Bitmap) msg.obj;
					if(bitmap!=null)
					{
						logo.setImageBitmap(Utils.getcirclerect(bitmap,10));
					}
			}
		}
	};
	
	//------------------------------支付宝部分---------------------
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// PayResult parses the raw string that PayTask.pay returned on the pay thread.
				PayResult payResult = new PayResult((String) msg.obj);

				String resultInfo = payResult.getResult();
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为“9000”则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					// Sends the server the sign, out_trade_no, partner, seller_id and total_fee
					// values pulled from resultInfo, plus the user, school and class ids. They are
					// appended without URL encoding.
					HandlerNet net = new HandlerNet(context.getString(R.string.service_url)+"/signapi?action=payresult&version="+sp.version+"&type=android&userid="+sp.player.getUserid()+"&schoolid="+sp.currentschool.getSchoolid()+"&classid="+sp.currentclass.getId()+"&sign="+SignUtils.gatValue(resultInfo,"sign")+"&out_trade_no="+SignUtils.gatValue(resultInfo,"out_trade_no")+"&partner="+SignUtils.gatValue(resultInfo,"partner")+"&seller_id="+SignUtils.gatValue(resultInfo,"seller_id")+"&total_fee="+SignUtils.gatValue(resultInfo,"total_fee"),context,"正在同步服务器");
					net.setcomlistener(new HandlerNet.OnComPlate() {
						public void handlererror() {
							return;
						}
						public void complate(Object result) {
							if(result != null)
							{
								System.out.println(result.toString());
								try {
							        JSONTokener jsonParser = new JSONTokener(result.toString());
							        JSONObject  reply = (JSONObject) jsonParser.nextValue();
							        System.out.println(result.toString());
							        // A result of 1 closes the activity; any other code shows the
							        // server's msg and leaves the form open.
							        int code = reply.getInt("result");
							        if(code == 1)
							        {
							        	Toast.makeText(context, "支付成功", Toast.LENGTH_SHORT).show();
										((PublicActivity)context).finish();
							        }
							        else
							        {
							        	String msg = reply.getString("msg");
										Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
							        }
								}
								catch(Exception e){};
							}
						}
			    	});
					// The return keeps a success from also reaching the status checks below.
					return;
				} 
				// 8000 only shows a pending message and keeps the form open. Any other status
				// tells the user to pay again from their unfinished orders and closes the
				// activity.
				if (TextUtils.equals(resultStatus, "8000")) {
					Toast.makeText(context, "支付结果确认中", Toast.LENGTH_SHORT).show();
				} 
				else {
					Toast.makeText(context, "支付失败,请在个人中心未完成订单里重新支付", Toast.LENGTH_SHORT).show();
					((PublicActivity)context).finish();
				}
				break;
			}
		};
	};
	//------------------------------支付宝部分---------------------
	
	@SuppressWarnings("deprecation")
	public Baoming(Context _context,View v, SourcePanel _spval,String _type) {
		context = _context;
		sp = _spval;
		// In both refusal branches the fields stay unset and no click listener is attached, so
		// onClick can never run for this instance.
		if(sp.player == null)
		{
			Toast.makeText(_context, "您尚未登陆", Toast.LENGTH_SHORT).show();
			((PublicActivity)context).finish();
		}
		else if(sp.player.getUserid() == sp.currentschool.getUserid())
		{
			Toast.makeText(_context, "自己不能在自己这报名", Toast.LENGTH_SHORT).show();
			((PublicActivity)context).finish();
		}
		else
		{	
			type = _type;
			if(his == null)
			{
				// The database opened from sp.data_path serves every area_table query made by the
				// picker.
				his = new HandlerInfoSql(sp.data_path);
			}
			huodaofukuan = (TextView) v.findViewById(R.id.bm_houfukuan);
			zhifubao = (LinearLayout) v.findViewById(R.id.bm_zhifubao);
			// Only one payment hint is made visible: the Alipay row for schools, the
			// pay-on-delivery text for companies.
			if(type.equals("school"))
			{
				zhifubao.setVisibility(View.VISIBLE);
			}
			else if(type.equals("company"))
			{
				huodaofukuan.setVisibility(View.VISIBLE);
			}
			username = (EditText) v.findViewById(R.id.bm_username);
			userphone = (EditText) v.findViewById(R.id.bm_userphone);
			useraddress = (EditText) v.findViewById(R.id.bm_useraddress);
			userinfo = (EditText) v.findViewById(R.id.bm_info);
			areabtn = (LinearLayout) v.findViewById(R.id.bm_areabtn);
			arealabel = (TextView) v.findViewById(R.id.bm_arealabel);
			bmbtn = (Button) v.findViewById(R.id.jiaxiaoinfo_next);
			bmbtn.setOnClickListener(this);
			areabtn.setOnClickListener(this);
			schoolnametxt = (TextView) v.findViewById(R.id.bm_schoolname);
			classnametxt = (TextView) v.findViewById(R.id.bm_classname);
			chexingtxt = (TextView) v.findViewById(R.id.bm_chexing);
			pricetxt = (TextView) v.findViewById(R.id.bm_price);
			logo = (ImageView) v.findViewById(R.id.bm_logo);
			schoolnametxt.setText(sp.currentschool.getSchoolname());
			classnametxt.setText(sp.currentclass.getTitle());
			pricetxt.setText(sp.currentclass.getPrice()+"元");
			String logostr = sp.currentschool.getLogo();
			// An empty logo path skips the download, so the logo keeps its layout image.
			if(!logostr.equals(""))
			{
				ReceiveThread rt = new ReceiveThread(context.getString(R.string.service_url)+"/"+logostr);
				rt.start();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v == areabtn)
		{
			// parentid is 0 here after a finished or untouched pick, so the picker starts at
			// provinces. If a picker dialog is still open, showlist does nothing.
			showlist("请选择省份",his.getarea("select * from area_table where parentid=?", new String[]{String.valueOf(parentid)}));
		}
		else if(v == bmbtn)
		{
			//非登陆管理登陆
			if(sp.player == null)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("提示");  
				builder.setMessage("您尚未登陆，是否现在登陆?");
				builder.setPositiveButton("登陆", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.putExtra("kind", "login");
						intent.setClass(context, PublicActivity.class);
						context.startActivity(intent);
					}});
				builder.setNegativeButton("否", null); 
				builder.show();
			}
		else
			{
				//验证
				if(username.getText().toString().equals(""))
				{
					Toast.makeText(context, "姓名不能为空", Toast.LENGTH_SHORT).show();
				}
				else if(userphone.getText().toString().equals(""))
				{
					Toast.makeText(context, "电话不能为空", Toast.LENGTH_SHORT).show();
				}
				else if(arealabel.getText().toString().equals(""))
				{
					Toast.makeText(context, "城市不能为空", Toast.LENGTH_SHORT).show();
				}
				else if(useraddress.getText().toString().equals(""))
				{
					Toast.makeText(context, "地址不能为空", Toast.LENGTH_SHORT).show();
				}
				else
				{
					String action = "schoolsign";
					if(type.equals("company"))
					{
						action = "companysign";
					}
					try {
						// Free-text fields and names are URL-encoded as UTF-8; ids, power and
						// price are appended as they are.
						HandlerNet net = new HandlerNet(context.getString(R.string.service_url)+"/signapi?action="+action+"&version="+sp.version+"&type=android&userid="+sp.player.getUserid()+"&power="+sp.currentschool.getPower()+"&schoolid="+sp.currentschool.getSchoolid()+"&classid="+sp.currentclass.getId()+"&username="+URLEncoder.encode(username.getText().toString(), "utf-8")+"&price="+sp.currentclass.getPrice()+"&phone="+URLEncoder.encode(userphone.getText().toString(), "utf-8")+"&province="+URLEncoder.encode(province, "utf-8")+"&city="+URLEncoder.encode(city, "utf-8")+"&area="+URLEncoder.encode(area, "utf-8")+"&address="+URLEncoder.encode(useraddress.getText().toString(), "utf-8")+"&info="+URLEncoder.encode(userinfo.getText().toString(), "utf-8")+"&classname="+URLEncoder.encode(sp.currentclass.getTitle(), "utf-8")+"&schoolname="+URLEncoder.encode(sp.currentschool.getSchoolname(), "utf-8"),context,"正在提交报名信息");
						net.setcomlistener(new HandlerNet.OnComPlate() {
							public void complate(Object result) {
								if(result != null)
								{
									System.out.println(result.toString());
									try {
								        JSONTokener jsonParser = new JSONTokener(result.toString());
								        JSONObject  reply = (JSONObject) jsonParser.nextValue();
								        System.out.println(result.toString());
								        // 1 is success, 2 means the course is missing, 110 shows
								        // the server's notice, and any other code shows a generic
								        // failure.
								        int code = reply.getInt("result");
								        if(code == 1)
								        {
								        	if(type.equals("company"))
								        	{
								        		Toast.makeText(context, "报名成功，请保持电话在线状态，我们会尽快联系您", Toast.LENGTH_SHORT).show();
												((PublicActivity)context).finish();
								        	}
								        	else if(type.equals("school"))
								        	{
								        		// PayTask.pay blocks until the user finishes paying,
								        		// so it runs on a new thread and posts its result
								        		// string to mHandler with what 1.
								        		ordernum = reply.getString("ordernum");
									        	payinfo = reply.getString("payInfo");
												Runnable payRunnable = new Runnable() {
									            public void run() {
									                // 构造PayTask 对象
									                PayTask alipay = new PayTask((PublicActivity)context);
									                // 调用支付接口，获取支付结果
									                String result = alipay.pay(payinfo,true);

									                Message msg = new Message();
									                msg.what = 1;
									                msg.obj = result;
									                mHandler.sendMessage(msg);
									            }
									        };

									        	Thread payThread = new Thread(payRunnable);
										        payThread.start();
								        	}
								        }
								        else
								        {
								        	if (code == 2) {
								        		Toast.makeText(context, "课程不存在，请重试", Toast.LENGTH_SHORT).show();
											}
								        	else if(code == 110)
								        	{
								        		String notice = reply.getString("notice");
												Toast.makeText(context, notice, Toast.LENGTH_SHORT).show();
								        	}
								        	else
								        	{
								        		Toast.makeText(context, "下单失败，请重试或联系客服", Toast.LENGTH_SHORT).show();
								        	}
								        }
									}
									catch(Exception e){};
								}
							}
							public void handlererror() {
								return;
							}
				    	});
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	//选择列表
	private void showlist(final String title,ArrayList<AreaObj> selitemarr) {
		// Builds a dialog only when none is open. Each pick dismisses the dialog and sets ad to
		// null before opening the next level, which lets this check pass again. The title string
		// alone decides which level a tap fills in.
		if(ad == null)
		{
			LinearLayout adll;
			View vp = View.inflate(context, R.layout.picker_listview, null);
			adlistview = (LinearLayout) vp.findViewById(R.id.picker_listview);
			// Null entries are skipped; each row is tagged with its index in the list.
			for(int i=0;i<selitemarr.size();i++){
				final AreaObj selobj = selitemarr.get(i);
				if(selobj != null)
				{
					adll = (LinearLayout) ((PublicActivity)context).getLayoutInflater().inflate(R.layout.item_sel, null);
					TextView itemtxt = (TextView) adll.findViewById(R.id.item_sel_txt);
					itemtxt.setText(selobj.getNamestr());
					adll.setTag(i);
					adll.setOnClickListener(new OnClickListener() {public void onClick(View v) {
						if(title.equals("请选择省份"))
						{
							province = selobj.getNamestr();
							parentid = selobj.getId();
							ad.dismiss();
							ad = null;
							// For example, picking a province whose id is 11 sets parentid to 11
							// and lists the rows whose parentid is 11 as cities.
							showlist("请选择城市",his.getarea("select * from area_table where parentid=?", new String[]{String.valueOf(parentid)}));
						}
						else if(title.equals("请选择城市"))
						{
							city = selobj.getNamestr();
							parentid = selobj.getId();
							ad.dismiss();
							ad = null;
							showlist("请选择区县",his.getarea("select * from area_table where parentid=?", new String[]{String.valueOf(parentid)}));
						}
						else if(title.equals("请选择区县")){
							area = selobj.getNamestr();
							parentid = selobj.getId();
							ad.dismiss();
							ad = null;
							// parentid goes back to 0 so the next tap on areabtn starts again at
							// provinces. The label then reads as "province city district" with
							// spaces between.
							parentid = 0;
							arealabel.setText(province + " " +city + " "+area);	
						}
					}});
					adlistview.addView(adll);
				}
			}
			ad = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setView(vp)
                    .show();
			// The dialog can't be dismissed with back, so it closes only when the user picks a
			// row.
			ad.setCancelable(false);
		}
	}
	
	/**
	 * Fetches the bitmap at url with Utils.getBitMap off the main thread and hands it to handler
	 * with what 1, even when it is null.
	 */
	private class ReceiveThread extends Thread {
		String url = "";
		ReceiveThread(String _url) {
			url = _url;
		}
		public void run() {
			Bitmap bitmap = Utils.getBitMap(url);
			Message msg = new Message();
			msg.what = 1;
			msg.obj = bitmap;
			handler.sendMessage(msg);
		}
	}
}
