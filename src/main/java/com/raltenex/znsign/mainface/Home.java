/*
 * Runs the home screen: a cooperation button, an ad banner and a list of schools for the selected
 * region. The constructor requests the home ads once and hands a non-empty list to HomeBanner. The
 * school list is loaded only through onResume, which calls handlerdate for page 0. Each parsed
 * school is added to schoollist and gets a row whose tag is its position there. The shared
 * SourcePanel supplies the version, IMEI and region for the requests and receives the tapped
 * school as currentschool.
 */
package com.raltenex.znsign.mainface;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltenex.library.common.FQReceiveThread;
import com.raltenex.library.common.HandlerNet;
import com.raltenex.library.common.Utils;
import com.raltenex.znsign.PublicActivity;
import com.raltenex.znsign.R;
import com.raltenex.znsign.common.SourcePanel;
import com.raltenex.znsign.obj.Guanggao;
import com.raltenex.znsign.obj.ObjSchool;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 
 * 主页
 *
 */
public class Home {
	private Context context;
	private SourcePanel sp;
	private LinearLayout schoollistview;
	private ImageView hezuo;
	private ArrayList<ObjSchool> schoollist=new ArrayList<ObjSchool>();
	private FrameLayout guanggao;
	public Home(final Context _context,View v,final SourcePanel _sp){
		context=_context;
		sp = _sp;
		hezuo=(ImageView) v.findViewById(R.id.hezuo);
		hezuo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no player, a dialog offers to start PublicActivity with kind "login", and
				// "否" just closes it. Otherwise PublicActivity starts with kind "hezuo".
				if (sp.player == null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("提示");
					builder.setMessage(
							"您尚未登陆，是否现在登陆?")
							.setPositiveButton("登陆",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {
											Intent intent = new Intent();
											intent.putExtra("kind", "login");
											intent.setClass(
													context,
													PublicActivity.class);
											context.startActivity(intent);
										}
									}).setNegativeButton("否",null).show();
				} else {
					Intent intent = new Intent();
					intent.putExtra("kind", "hezuo");
					intent.setClass(context, PublicActivity.class);
					context.startActivity(intent);
				}
			}
		});
		schoollistview=(LinearLayout) v.findViewById(R.id.schoollist);
		guanggao=(FrameLayout)v.findViewById(R.id.guanggao);
		
		//广告
		HandlerNet net=new HandlerNet(_context.getString(R.string.service_url)+"/api?action=getgghome&version="
				+sp.version+"&type=android&app=sign",_context,"");
		// Failures are ignored: handlererror is empty and no banner is built.
		net.setcomlistener(new HandlerNet.OnComPlate() {
			
			@Override
			public void handlererror() {
				
			}
			
			@Override
			public void complate(Object result) {
				// A missing field or a reply that is not an object lands in the empty catch, so
				// one bad entry drops the whole banner, not just that ad.
				try {
					JSONTokener jsonParser = new JSONTokener(result.toString());
					JSONObject reply = (JSONObject) jsonParser.nextValue();
					System.out.println(reply);
					if (reply.getInt("result") == 1) {
						ArrayList<Guanggao> listImage = new ArrayList<Guanggao>();
						JSONArray datalist = reply.getJSONArray("list");
						listImage.clear();
						for (int i = 0; i < datalist.length(); i++) {
							JSONObject objjson = (JSONObject) datalist
									.get(i);
							Guanggao gg = new Guanggao();
							gg.setId(objjson.getInt("id"));
							gg.setimgurl(objjson.getString("pic"));
							gg.setLink(objjson.getString("weburl"));
							// isout decides in HomeBanner whether a tap opens the link through an
							// outside view intent (0) or inside PublicActivity (1).
							gg.setType(objjson.getInt("isout"));

							listImage.add(gg);
						}
						if (listImage.size() > 0) {
							new HomeBanner(context,sp,guanggao,listImage);
						}
					}
				} catch (Exception e) {
				}
			}
		});
	}
	//学校
	private void handlerdate(int index) {
		// The region filters come from sp.selprovince, selcity and selarea as they stand when the
		// request is built. onlyschool is always sent as 0, and index becomes currentpage.
		HandlerNet net = new HandlerNet(context.getString(R.string.service_url)+"/signapi?action=getschool&version="+sp.version+"&type=android&ime="+sp.IMEI+"&province="
				+sp.selprovince+"&city="+sp.selcity+"&area="+ sp.selarea+"&currentpage="+index+"&onlyschool=0", context, "正在获取数据");
		net.setcomlistener(new HandlerNet.OnComPlate() {
			@Override
			public void complate(Object result) {
				// A null result adds no rows, so the list stays as onResume left it, which is
				// empty.
				if(result!=null){
					System.out.println(result.toString());
					try {
						JSONTokener jsonParser = new JSONTokener(
								result.toString());
						JSONObject reply = (JSONObject) jsonParser.nextValue();
						System.out.println(result.toString());
						// Only a result of 1 counts as success. Any other value adds no rows.
						if (reply.getInt("result") == 1) {
							JSONArray schoolarr = reply.getJSONArray("list");
							// onResume empties schoollist and schoollistview first, so JSON
							// position i is also the position in both of them.
							for (int i = 0; i < schoolarr.length(); i++) {
								// If a school lacks any of these fields, the exception ends the
								// loop. Rows added before it stay, and later ones are never built.
								ObjSchool obj = new ObjSchool();
								JSONObject objjson = schoolarr.getJSONObject(i);
								obj.setSchoolid(objjson.getInt("schoolid"));
								obj.setAddress(objjson.getString("address"));
								obj.setUserid(objjson.getInt("userid"));
								obj.setCity(objjson.getString("city"));
								obj.setProvince(objjson.getString("province"));
								obj.setDistrict(objjson.getString("district"));
								obj.setInfo(objjson.getString("info"));
								obj.setLogo(objjson.getString("logo"));
								obj.setPiclist(objjson.getString("piclist"));
								obj.setSchoolname(objjson
										.getString("schoolname"));
								obj.setTel(objjson.getString("tel"));
								obj.setStatus(objjson.getInt("status"));
								obj.setRzmsg(objjson.getString("rzmsg"));
								obj.setPower(objjson.getInt("power"));
								obj.setAppurl(objjson.getString("appurl"));
								schoollist.add(obj);
								LinearLayout list = (LinearLayout) ((PublicActivity)context).getLayoutInflater().inflate(
									R.layout.item_school, null);

								TextView schoolname = (TextView) list
										.findViewById(R.id.bm_classname);
								schoolname
										.setText(objjson.getString("schoolname"));

								// The summary drops the "<br>" and "<sp>" markers and is cut to 23
								// characters plus "...". A 30-character text shows its first 23
								// characters and then "...", while a text of 23 characters or
								// fewer shows whole.
								String info = objjson.getString("info");
								info = info.replaceAll("<br>", "");
								info = info.replaceAll("<sp>", "");
								if (info.length() > 23) {
									info = info.substring(0, 23) + "...";
								}
								TextView schoolinfo = (TextView) list
										.findViewById(R.id.cpinfo);
								schoolinfo.setText(info);

								ImageView logo = (ImageView) list
										.findViewById(R.id.schoollogo);
								String logostr = objjson.getString("logo");
								// An empty logo path starts no download, so the row keeps whatever
								// its layout shows.
								if (logostr != null && logostr.length() > 0) {
									// The handler updates this row's own logo view, so a fetch
									// that ends after a reload emptied the list touches no other row.
									new FQReceiveThread(context.getString(R.string.service_url)+"/"+logostr,i,new Handler() {
												@Override
												public void handleMessage(Message msg) {
													if(msg.what==1){
														Bitmap bitmap=(Bitmap)msg.obj;
														if(bitmap!=null){
															// The downloaded bitmap goes through
															// Utils.getcirclerect(bitmap, 10) before it replaces
															// this row's logo.
															logo.setImageBitmap(Utils.getcirclerect(bitmap, 10));
														}
													}
												}
											}).start();
								}
								list.setTag(i);
								list.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// The chosen school reaches the next screen through
										// sp.currentschool. The intent carries only the kind
										// "school".
										String tag=String.valueOf(v.getTag());
										int index=Integer.parseInt(tag);
										sp.currentschool=schoollist.get(index);
										
										Intent intent = new Intent();
										intent.putExtra("kind", "school");
										intent.setClass(context,PublicActivity.class);
										context.startActivity(intent);
									}
								});
								schoollistview.addView(list);
							}
						}
					} catch (Exception e) {
					}
				}
			}
			
			@Override
			public void handlererror() {
				
			}
		});
	}
	/**
	 * Both lists are cleared before reloading. Otherwise each resume would append a second
	 * set of rows, and the row positions would stop matching schoollist.
	 */
	public void onResume(){
		schoollist.clear();
		schoollistview.removeAllViews();
		handlerdate(0);
	}
}
