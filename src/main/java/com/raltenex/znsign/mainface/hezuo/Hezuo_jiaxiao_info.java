/*
 * Binds an existing form view for an organisation's details, pre-fills it from sp.hezuoer when
 * that is set, and fetches the stored logo in the background. A province, city and district are
 * picked through three chained list dialogs that read a local area table. On submit, once every
 * field is filled, it either uploads the picked picture together with the fields or, for an edit
 * with no new picture, sends the fields as a GET request. addpic is what sets filepath; without it
 * an add cannot be submitted. Each reply is JSON whose integer "result" picks a toast and whether
 * the hosting PublicActivity finishes.
 */
package com.raltenex.znsign.mainface.hezuo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raltenex.library.common.FQReceiveThread;
import com.raltenex.library.common.HandlerNet;
import com.raltenex.library.common.UploadFrom;
import com.raltenex.library.common.Utils;
import com.raltenex.znsign.PublicActivity;
import com.raltenex.znsign.R;
import com.raltenex.znsign.common.HandlerInfoSql;
import com.raltenex.znsign.common.SourcePanel;
import com.raltenex.znsign.obj.AreaObj;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Hezuo_jiaxiao_info implements View.OnClickListener
{
	private Context context;
	private SourcePanel sp;
	private ProgressDialog mProgressDialog;
	private ImageView avatar;
	private EditText nametxt, teltxt, infotxt, addresstxt;
	private LinearLayout citybtn;
	private TextView citylabel;
	private Button nextbtn;
	/**
	 * Sent to the server as the "power" parameter.
	 */
	private int type = 0;
	/**
	 * Chooses the server action ("addschool" or "editschool") and which branches of the reply
	 * handling and no-picture path apply.
	 */
	private String action = "addschool";
	/**
	 * The area dialog currently open; while it is non-null, showlist builds nothing, so repeated
	 * taps cannot stack dialogs.
	 */
	private AlertDialog ad;
	private LinearLayout adlistview;
	/**
	 * Area names sent on submit, filled from sp.hezuoer or by the three picker steps.
	 */
	private String province = "", city = "", area = "";
	/**
	 * Id of the area row whose children the next picker lists; 0 is the starting level that the
	 * city button opens with.
	 */
	private int parentid = 0;
	/**
	 * Path of the saved picked picture; empty means no new picture was chosen.
	 */
	private String filepath = "";
	/**
	 * Collects each bitmap passed to addpic.
	 */
	private ArrayList<Bitmap> picarr = new ArrayList<Bitmap>();
	/**
	 * Area lookups for the pickers, read from the database under sp.data_path.
	 */
	private HandlerInfoSql his;

	public Hezuo_jiaxiao_info(final Context _context, View v, SourcePanel _sp,
			int _type, String _action)
	{
		context = _context;
		sp = _sp;
		type = _type;
		action = _action;
		if (his == null)
			his = new HandlerInfoSql(sp.data_path);
		avatar = (ImageView) v.findViewById(R.id.jiaxiao_rz_addbtn);
		nametxt = (EditText) v.findViewById(R.id.jiaxiao_name);
		teltxt = (EditText) v.findViewById(R.id.jiaxiao_tel);
		infotxt = (EditText) v.findViewById(R.id.jiaxiao_info);
		addresstxt = (EditText) v.findViewById(R.id.jiaxiao_address);
		citybtn = (LinearLayout) v.findViewById(R.id.jiaxiao_selarea);
		citylabel = (TextView) v.findViewById(R.id.jiaxiao_selarealabel);
		nextbtn = (Button) v.findViewById(R.id.jiaxiaoinfo_next);
		avatar.setOnClickListener(this);
		nextbtn.setOnClickListener(this);
		citybtn.setOnClickListener(this);
		// Pre-filling province, city and area as well as the label lets an edit be resubmitted
		// without running the area picker again.
		if (sp.hezuoer != null)
		{
			province = sp.hezuoer.getProvince();
			city = sp.hezuoer.getCity();
			area = sp.hezuoer.getDistrict();
			nametxt.setText(sp.hezuoer.getSchoolname());
			teltxt.setText(sp.hezuoer.getTel());
			infotxt.setText(sp.hezuoer.getInfo());
			citylabel.setText(sp.hezuoer.getProvince() + " "
					+ sp.hezuoer.getCity() + " " + sp.hezuoer.getDistrict());
			addresstxt.setText(sp.hezuoer.getAddress());
			// An empty logo path skips the download, so the default image stays.
			if (!sp.hezuoer.getLogo().equals(""))
			{
				// The logo path is relative to service_url; the no-argument Handler is tied to the
				// constructor's thread, so the bitmap is set from there and not from the download
				// thread.
				FQReceiveThread frt = new FQReceiveThread(
						context.getString(R.string.service_url) + "/"
								+ sp.hezuoer.getLogo(), 0, new Handler()
						{
							public void handleMessage(Message msg)
							{
								if (msg.what == 1)
								{
									Bitmap b = (Bitmap) msg.obj;
									if (b != null)
										avatar.setImageBitmap(b);
								}
							}
						});
				frt.start();
			}
		}
	}

	/**
	 * Sets the reply listener before starting the upload so the result has a handler when it
	 * arrives.
	 */
	private void handlerdate(String namestr, String telstr, String infostr,
			String province, String city, String area, String addressstr)
	{
		UploadFrom uploadUtil = UploadFrom.getInstance();
		uploadUtil
				.setOnUploadProcessListener(new UploadFrom.OnUploadProcessListener()
				{
					public void onUploadProcess(int uploadSize)
					{

					}

					// Result codes: 1 saved, 2 already submitted, 3 edit accepted pending review,
					// 5 organisation not found; any other code or an unparsable reply shows the
					// failure toast.
					public void onUploadDone(int responseCode, String message)
					{
						try
						{
							JSONTokener jsonParser = new JSONTokener(message);
							JSONObject reply = (JSONObject) jsonParser
									.nextValue();
							int code = reply.getInt("result");
							if (code == 1)
							{
								if (action.equals("editschool"))
								{}
								else if (action.equals("addschool"))
								{
									// After a successful add, a new PublicActivity is opened with
									// kind "hezuo_jx_renzheng" before this one finishes.
									Intent intent = new Intent();
									intent.putExtra("kind",
											"hezuo_jx_renzheng");
									intent.setClass(context,
											PublicActivity.class);
									context.startActivity(intent);
								}
								// Set for both actions on success, so whatever reads
								// sp.isreflushhezuo sees that the organisation data changed.
								sp.isreflushhezuo = true;
								((PublicActivity) context).finish();
								Toast.makeText(context, "保存成功",
										Toast.LENGTH_SHORT).show();
							}
							else if (code == 2)
							{
								Toast
										.makeText(context, "信息已存在，请不要重复提交",
												Toast.LENGTH_SHORT).show();
							}
							else if (code == 3)
							{
								((PublicActivity) context).finish();
								Toast.makeText(context, "修改成功,我们会尽快审核",
										Toast.LENGTH_SHORT).show();
							}
							else if (code == 5)
							{
								Toast.makeText(context, "机构不存在",
										Toast.LENGTH_SHORT).show();
							}
							else
							{
								Toast.makeText(context, "提交数据失败",
										Toast.LENGTH_SHORT).show();
							}
						}
						catch (Exception e)
						{
							Toast.makeText(context, "提交数据失败",
									Toast.LENGTH_SHORT).show();
						}
						// Kept outside the try, so the dialog closes even when the reply can't be
						// parsed.
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}

					// A transport failure shows the same toast as a failed reply and also closes
					// the progress dialog.
					public void onError(int responseCode)
					{
						Toast.makeText(context, "提交数据失败", Toast.LENGTH_SHORT)
								.show();
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
				});
		try
		{
			// 封装请求参数
			Map<String, String> params = new HashMap<String, String>();
			params.put("type", "android");
			params.put("version", sp.version);
			params.put("action", action);
			params.put("userid", String.valueOf(sp.player.getUserid()));
			// schoolid is added only for an edit and only when an existing record is loaded.
			if (action.equals("editschool") && sp.hezuoer != null)
			{
				params.put("schoolid", String.valueOf(sp.hezuoer.getSchoolid()));
			}
			params.put("schoolname", namestr);
			params.put("schooltel", telstr);
			params.put("schoolinfo", infostr);
			params.put("province", province);
			params.put("city", city);
			params.put("area", area);
			params.put("addressstr", addressstr);
			params.put("power", String.valueOf(type));
			// The picture at filepath goes under the field name "avatar" to service_url +
			// "/signapi", along with the map above.
			uploadUtil.uploadFile(filepath, "avatar",
					context.getString(R.string.service_url) + "/signapi",
					params);
			// The dialog is created after the upload starts and cannot be cancelled, so the form
			// cannot be resubmitted until onUploadDone or onError dismisses it and sets it back to
			// null.
			if (mProgressDialog == null)
			{
				mProgressDialog = new ProgressDialog(context);
				mProgressDialog.setCancelable(false);
				mProgressDialog.setMessage("正在保存数据");
				mProgressDialog.show();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v == nextbtn)
		{
			String namestr = nametxt.getText().toString();
			String telstr = teltxt.getText().toString();
			String infostr = infotxt.getText().toString();
			String addressstr = addresstxt.getText().toString();
			String citystr = citylabel.getText().toString();
			// Checks run in this order and only the first empty field is reported.
			if (namestr.equals(""))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("提示");
				builder.setMessage("机构名称不能为空").setPositiveButton("确定", null)
						.show();
			}
			else if (telstr.equals(""))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("提示");
				builder.setMessage("客服电话不能为空").setPositiveButton("确定", null)
						.show();
			}
			else if (infostr.equals(""))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("提示");
				builder.setMessage("简介不能为空").setPositiveButton("确定", null)
						.show();
			}
			else if (citystr.equals(""))
			{
				// The city check reads the label text, which is set by pre-filling or by finishing
				// the district step, not by picking a province alone.
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("提示");
				builder.setMessage("请设置城市").setPositiveButton("确定", null).show();
			}
			else if (addressstr.equals(""))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("提示");
				builder.setMessage("地址不能为空").setPositiveButton("确定", null)
						.show();
			}
			else
			{
				// When a picture was picked, both add and edit go through the upload path.
				if (filepath != null && !filepath.equals(""))
				{
					handlerdate(namestr, telstr, infostr, province, city, area,
							addressstr);
				}
				else
				{
					// An add without a picture is refused.
					if (action.equals("addschool"))
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle("提示");
						builder.setMessage("请设置头像").setPositiveButton("确定", null)
								.show();
					}
					else if (action.equals("editschool"))
					{
						try
						{
							// An edit with no new picture sends the fields as URL-encoded UTF-8
							// query values, so a name "A B" is sent as "A+B"; HandlerNet shows its
							// own progress text while it runs.
							HandlerNet net = new HandlerNet(
									context.getString(R.string.service_url)
											+ "/signapi?action=editschool&version="
											+ sp.version + "&type=android"
											+ "&userid="
											+ sp.player.getUserid()
											+ "&schoolid="
											+ sp.hezuoer.getSchoolid()
											+ "&schoolname="
											+ URLEncoder.encode(namestr,
													"utf-8") + "&schooltel="
											+ URLEncoder.encode(telstr, "utf-8")
											+ "&schoolinfo="
											+ URLEncoder.encode(infostr,
													"utf-8") + "&province="
											+ URLEncoder
													.encode(province, "utf-8")
											+ "&city="
											+ URLEncoder.encode(city, "utf-8")
											+ "&area="
											+ URLEncoder.encode(area, "utf-8")
											+ "&addressstr="
											+ URLEncoder.encode(addressstr,
													"utf-8"), context, "正在保存修改");
							net
									.setcomlistener(new HandlerNet.OnComPlate()
									{
										@Override
										public void handlererror()
										{

										}

										@Override
										public void complate(Object result)
										{
											// A null result is ignored with no message.
											if (result != null)
											{
												System.out.println(result
														.toString());
												try
												{
													JSONTokener jsonParser = new JSONTokener(
															result.toString());
													JSONObject reply = (JSONObject) jsonParser
															.nextValue();
													System.out.println(result
															.toString());
													// In this path code 2 means the organisation was not
													// found; any other code except 1 is a failure.
													int code = reply
															.getInt("result");
													if (code == 1)
													{
														sp.isreflushhezuo = true;
														((PublicActivity) context)
																.finish();
														Toast
																.makeText(
																		context,
																		"保存成功",
																		Toast.LENGTH_SHORT)
																.show();
													}
													else if (code == 2)
													{
														Toast
																.makeText(
																		context,
																		"机构不存在",
																		Toast.LENGTH_SHORT)
																.show();
													}
													else
													{
														Toast
																.makeText(
																		context,
																		"保持数据失败",
																		Toast.LENGTH_SHORT)
																.show();
													}
												}
												catch (Exception e)
												{
													Toast.makeText(context, "保持数据失败",
															Toast.LENGTH_SHORT).show();
												}
											}
										}
									});
						}
						catch (UnsupportedEncodingException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		}
		else if (v == citybtn)
		{
			// Opens the first picker step with the current parentid.
			showlist(
					"请选择省份",
					his.getarea("select * from area_table where parentid=?",
							new String[] { String.valueOf(parentid) }));
		}
		else if (v == avatar)
		{
			((PublicActivity) context).handlerphoto(0);
		}
	}

	/**
	 * Each row's click listener captures the dialog title and its AreaObj, and the title decides
	 * the step. For example, picking a province with id 11 sets parentid to 11 and lists the rows
	 * whose parentid is 11 as cities. Picking a city with id 110 then lists its districts, and
	 * picking a district writes the label and returns parentid to 0.
	 */
	private void showlist(final String title, final ArrayList<AreaObj> selitemarr)
	{
		if (ad == null)
		{
			View vp = View.inflate(context, R.layout.picker_listview, null);
			adlistview = (LinearLayout) vp.findViewById(R.id.picker_listview);
			for (int i = 0; i < selitemarr.size(); i++)
			{
				final AreaObj selobj = selitemarr.get(i);
				if (selobj != null)
				{
					LinearLayout list = (LinearLayout) ((PublicActivity) context)
							.getLayoutInflater().inflate(R.layout.item_sel,
									null);
					TextView itemtxt = (TextView) list
							.findViewById(R.id.item_sel_txt);
					itemtxt.setText(selobj.getNamestr());
					list.setTag(i);
					list.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if (title.equals("请选择省份"))
							{
								province = selobj.getNamestr();
								parentid = selobj.getId();
								// The dialog must be dismissed and nulled before the next step,
								// otherwise the null check at the top of showlist would skip
								// building it.
								ad.dismiss();
								ad = null;
								showlist(
										"请选择城市",
										his
												.getarea(
														"select * from area_table where parentid=?",
														new String[] { String
																.valueOf(parentid) }));
							}
							else if (title.equals("请选择城市"))
							{
								city = selobj.getNamestr();
								parentid = selobj.getId();
								ad.dismiss();
								ad = null;
								showlist(
										"请选择区县",
										his
												.getarea(
														"select * from area_table where parentid=?",
														new String[] { String
																.valueOf(parentid) }));
							}
							else if (title.equals("请选择区县"))
							{
								area = selobj.getNamestr();
								parentid = selobj.getId();
								ad.dismiss();
								ad = null;
								// Resetting parentid to 0 makes the next tap on the city button
								// start from the first level again.
								parentid = 0;
								citylabel.setText(province + " " + city + " "
										+ area);
							}
						}
					});
					adlistview.addView(list);
				}
			}
			ad = new AlertDialog.Builder(context).setTitle(title).setView(vp)
					.show();
			// A non-cancellable dialog keeps the user in the chain until a district is picked.
			ad.setCancelable(false);
		}
	}

	/**
	 * Shows a copy with rounded corners of radius 4, but saves the unrounded bitmap, and the saved
	 * file's path is what the next submit uploads.
	 */
	public void addpic(Bitmap pic)
	{
		picarr.add(pic);
		avatar.setImageBitmap(Utils.toRoundCorner(pic, 4));
		filepath = Utils.savePic(pic, context);
	}
}
