/*
 * Drives a user's personal page: binds its avatar and menu rows, keeps the avatar image in step
 * with the session held on the shared SourcePanel, and syncs profile data from the service. Clicks
 * on rows other than the avatar require a logged-in player; otherwise a login prompt appears, and
 * each row starts PublicActivity with its own kind. A chosen photo reaches addpic, which shows it,
 * saves it to a file and uploads it under a blocking progress dialog. getuserinfo runs at
 * construction and again from onResume whenever another screen, such as the logout in Setting,
 * sets sp.isreflushuserinfo.
 */
package com.raltenex.znsign.mainface.mine;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.raltenex.library.common.FQReceiveThread;
import com.raltenex.library.common.HandlerNet;
import com.raltenex.library.common.UploadFrom;
import com.raltenex.library.common.Utils;
import com.raltenex.znsign.PublicActivity;
import com.raltenex.znsign.R;
import com.raltenex.znsign.common.SourcePanel;
import com.raltenex.znsign.obj.ObjUserinfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class User implements View.OnClickListener{
	private LinearLayout order_all;
	private LinearLayout order_un;
	private LinearLayout order;
	private LinearLayout msgbtn;
	private LinearLayout yhqbtn; 
	private LinearLayout phonebtn; 
	private LinearLayout addressbtn; 
	private LinearLayout settingbtn; 
	private ImageView avatar;
	
	private Context context;
	/**
	 * Holds the session (player) this page reads and updates, plus the refresh flag consumed in
	 * onResume.
	 */
	private SourcePanel sp;
	private boolean isinit = true;
	private ObjUserinfo objuserinfo;
	/**
	 * Path of the local copy written by addpic, which is the file that gets uploaded.
	 */
	private String filepath;
	/**
	 * Non-null only while an avatar upload is in progress; the upload callbacks dismiss it and set
	 * it back to null.
	 */
	private ProgressDialog mProgressDialog;
	
	/**
	 * The view must contain every id looked up below; a missing one leaves a null field that
	 * throws when its listener is set.
	 */
	public User(Context context, View v, SourcePanel _sp)
	{
		this.context = context;
		this.sp = _sp;
		
		isinit = false;
		avatar = (ImageView) v.findViewById(R.id.mine_avatar);
		order_all = (LinearLayout) v.findViewById(R.id.mine_allorder);
		order_un = (LinearLayout) v.findViewById(R.id.mine_unorder);
		order = (LinearLayout) v.findViewById(R.id.mine_hasorder);
		msgbtn = (LinearLayout) v.findViewById(R.id.mine_msg);
		yhqbtn = (LinearLayout) v.findViewById(R.id.mine_youhuiquan);
		phonebtn = (LinearLayout) v.findViewById(R.id.mine_phone);
		addressbtn = (LinearLayout) v.findViewById(R.id.mine_address);
		settingbtn = (LinearLayout) v.findViewById(R.id.mine_setting);
		
		avatar.setOnClickListener(this);
		order_all.setOnClickListener(this);
		order_un.setOnClickListener(this);
		order.setOnClickListener(this);
		msgbtn.setOnClickListener(this);
		yhqbtn.setOnClickListener(this);
		phonebtn.setOnClickListener(this);
		addressbtn.setOnClickListener(this);
		settingbtn.setOnClickListener(this);
		
		// Runs last, after avatar is bound, because it sets the avatar image directly.
		getuserinfo();
	}
	
	public void onClick(View v)
	{
		// The avatar is excluded from this prompt so that, when logged out, tapping it goes
		// straight to login instead of asking first.
		if (sp.player == null && v != this.avatar)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("提示");
			builder.setMessage("您尚未登陆，是否现在登陆?").
			setPositiveButton("登陆", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					intent.putExtra("kind", "login");
					intent.setClass(context, PublicActivity.class);
					context.startActivity(intent);
				}
		    }).setNegativeButton("否",null).show();
		}
		else if (v == avatar)
		{
			if (sp.player == null)
			{
				Intent intent = new Intent();
				intent.putExtra("kind", "login");
				intent.setClass(context, PublicActivity.class);
				context.startActivity(intent);
			}
			else
			{
				((PublicActivity) context).handlerphoto(9);
			}
		}
		else if (v == order_all)
		{
			// The three order rows differ only in the "status" extra passed to PublicActivity: 0,
			// 1 and 2 respectively.
			Intent intent = new Intent();
			intent.putExtra("kind", "order");
			intent.putExtra("status", 0);
			intent.setClass(context, PublicActivity.class);
			context.startActivity(intent);
		}
		else if (v == order_un)
		{
			Intent intent = new Intent();
			intent.putExtra("kind", "order");
			intent.putExtra("status", 1);
			intent.setClass(context, PublicActivity.class);
			context.startActivity(intent);
		}
		else if (v == order)
		{
			Intent intent = new Intent();
			intent.putExtra("kind", "order");
			intent.putExtra("status", 2);
			intent.setClass(context, PublicActivity.class);
			context.startActivity(intent);
		}
		else if (v == msgbtn)
		{
			Intent intent = new Intent();
			intent.putExtra("kind", "msg");
			intent.setClass(context, PublicActivity.class);
			context.startActivity(intent);
		}
		else if (v == yhqbtn)
		{
			Intent intent = new Intent();
			intent.putExtra("kind", "youhuiquan");
			intent.setClass(context, PublicActivity.class);
			context.startActivity(intent);
		}
		else if (v == phonebtn)
		{
			Intent intent = new Intent();
			intent.putExtra("kind", "set_phone");
			intent.setClass(context, PublicActivity.class);
			context.startActivity(intent);
		}
		else if (v == addressbtn)
		{
			Intent intent = new Intent();
			intent.putExtra("kind", "set_address");
			intent.setClass(context, PublicActivity.class);
			context.startActivity(intent);
		}
		else if (v == settingbtn)
		{
			Intent intent = new Intent();
			intent.putExtra("kind", "setting");
			intent.setClass(context, PublicActivity.class);
			context.startActivity(intent);
		}
	}
	
	/*****
	 * 添加照片
	 * @param pic
	 */
	public void addpic(Bitmap pic)
	{
		// Requires a logged-in player; the bitmap is cached on the session first so later
		// getuserinfo calls show it without downloading.
		sp.player.setAvatarbit(pic);
		// Radius is half the width, so a 200-pixel-wide photo gets radius 100, making a square
		// image a circle.
		avatar.setImageBitmap(Utils.toRoundCorner(pic, pic.getWidth()/2));
		
		filepath = Utils.savePic(pic, this.context);
	
		// UploadFrom is obtained through getInstance, and the listener set next handles this
		// upload's callbacks.
		UploadFrom uploadUtil = UploadFrom.getInstance(); 
		uploadUtil.setOnUploadProcessListener(new UploadFrom.OnUploadProcessListener()
		{
			public void onUploadDone(int responseCode, String message)
			{
				try
				{
			        JSONTokener jsonParser = new JSONTokener(message);
			        
			        JSONObject reply = (JSONObject) jsonParser.nextValue();
			        
			        // A reply without a "result" key, or a message that is not JSON, throws and
			        // reaches the catch, which reports failure the same way as a non-1 result.
			        int result = reply.getInt("result");
			        if (result == 1)
			        {
						Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
			        }
			        else
			        {
						Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show();
			        }
				}
				catch (Exception e)
				{
					Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show();
				}
				
				// Runs on both success and failure paths so the non-cancelable dialog never stays
				// on screen.
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			public void onUploadProcess(int uploadSize)
			{

			}

			public void onError(int responseCode)
			{
				Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show();
				
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		});
		
		try
		{
			// The user id is turned into a string by concatenation because the parameter map holds
			// only strings.
			Map<String, String> params = new HashMap<String, String>();
			params.put("type", "android");
			params.put("version", sp.version);
			params.put("action", "useravatar");
			params.put("userid", sp.player.getUserid()+"");
			
		    uploadUtil.uploadFile(filepath, "avatar", context.getString(R.string.service_url)+"/api", params);

			// The dialog is created only after uploadFile returns; if uploadFile throws, the catch
			// logs the error and no dialog appears.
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
	
	/******
	 * 恢复数据
	 */
	private void getuserinfo()
	{
		// Three avatar cases: no session shows the login placeholder, a cached bitmap is shown
		// rounded, otherwise the default image is shown while a download starts.
		if (sp.player == null)
		{
			avatar.setImageBitmap(Utils.toRectPic(Utils.getbitmapfromdraw(context, R.drawable.avatar_login)));
		}
		else 
		{
			if (sp.player.getAvatarbit() != null)
			{
				if (avatar != null)
				{
					avatar.setImageBitmap(Utils.toRoundCorner(sp.player.getAvatarbit(), sp.player.getAvatarbit().getWidth()/2));
				}
			}
			else
			{
				avatar.setImageBitmap(Utils.toRectPic(Utils.getbitmapfromdraw(context, R.drawable.avatar)));
				// An empty avatar path means the server holds no picture, so the default image
				// stays.
				if (sp.player.getAvatar().length() > 0)
				{
					System.out.println(context.getString(R.string.service_url)+"/"+sp.player.getAvatar());
					// The URL is the service URL, a slash, then the stored relative path;
					// Handler() with no arguments binds to the calling thread's Looper, so this
					// method must run on a thread that has one, such as the UI thread.
					FQReceiveThread receivefilethread = new FQReceiveThread(context.getString(R.string.service_url)+"/"+sp.player.getAvatar(), 0, new Handler(){
						@Override
						public void handleMessage(Message msg)
						{
							// Only what == 1 carries a Bitmap in obj; other messages are ignored,
							// and a null bitmap leaves the default image in place.
							if (msg.what == 1)
							{
								Bitmap bitmap = (Bitmap) msg.obj;
								if (bitmap != null)
								{
									// Caching the download means the next getuserinfo takes the
									// cached-bitmap branch instead of downloading again.
									sp.player.setAvatarbit(bitmap);
									if (avatar != null)
									{
										avatar.setImageBitmap(Utils.getcirclerect(bitmap, bitmap.getWidth()/2));
									}
								}
							}
						}
					});
					receivefilethread.start();
				}
			}
			
			// Profile data is requested whenever a player exists, regardless of which avatar
			// branch ran above.
			HandlerNet net = new HandlerNet(context.getString(R.string.service_url)+"/api?action=getuserinfo&version="+sp.version+"&type=android&userid="+this.sp.player.getUserid(), context, "正在获取数据");
			net.setcomlistener(new HandlerNet.OnComPlate(){

				public void complate(Object result) {
					if(result != null)
					{
						System.out.println(result.toString());

						JSONTokener jsonParser;
						try {
							jsonParser = new JSONTokener(result.toString());
							JSONObject reply = (JSONObject) jsonParser.nextValue();
							System.out.println(result.toString());
							int code = reply.getInt("result");
							
							if (code == 1)
							{
								// Any missing key makes getInt or getString throw; the catch then
								// leaves the player's existing user info untouched.
								JSONObject objjson = reply.getJSONObject("userinfo");
								
								objuserinfo=new ObjUserinfo();
								objuserinfo.setId(objjson.getInt("id"));
								objuserinfo.setUserid(objjson.getInt("userid"));
								objuserinfo.setProvince(objjson.getString("province"));
								objuserinfo.setCity(objjson.getString("city"));
								objuserinfo.setArea(objjson.getString("area"));
								objuserinfo.setAddress(objjson.getString("address"));
								objuserinfo.setPhone(objjson.getString("phone"));
								
								// Replaces the session's user info as a whole; reply codes other
								// than 1 change nothing.
								sp.player.setUserinfo(objuserinfo);
							}
						}
						catch (Exception e)
						{
							
						}
						
					}
			}

			public void handlererror() {
				
			}

			});
		}
	}
	
	/**
	 * Called by the hosting screen on resume; in the branch below, the shared flag is cleared
	 * before reloading so the reload runs once per request.
	 */
	public void onResume()
	{
		if (isinit)
		{
			sp.isreflushuserinfo = false;
		}
		else
		{
			if (sp.isreflushuserinfo)
			{
				sp.isreflushuserinfo = false;
				getuserinfo();
			}
		}
	}
}
