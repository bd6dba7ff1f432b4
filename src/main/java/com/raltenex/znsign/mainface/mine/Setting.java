/*
 * Wires the rows of a settings screen to click handlers and carries out each action against the
 * shared SourcePanel. Three rows open bundled HTML pages by putting the asset path on the
 * SourcePanel and starting PublicActivity with kind "webfile". The logout row clears saved login
 * preferences and session fields after the user confirms. The refresh row asks the service whether
 * the running version is current and, if a newer build exists, offers to open its download URL.
 */
package com.raltenex.znsign.mainface.mine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.raltenex.library.common.HandlerNet;
import com.raltenex.znsign.PublicActivity;
import com.raltenex.znsign.R;
import com.raltenex.znsign.common.SourcePanel;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Setting implements View.OnClickListener{
	private Button surebtn;
	private Context context;
	/**
	 * Shared state object: this class writes webfilestr, appurl, the session fields and the
	 * isreflushuserinfo flag on it, so other screens see those changes.
	 */
	private SourcePanel sp;
	private LinearLayout aboutusbtn;
	private LinearLayout helpbtn; 
	private LinearLayout reflushbtn; 
	private LinearLayout exitbtn; 
	private LinearLayout xieyibtn;
	
	/**
	 * The view must contain all five row ids; if one is missing, findViewById yields null and the
	 * matching setOnClickListener call throws.
	 */
	public Setting(Context context, View v, SourcePanel _sp)
	{
		this.context = context;
		this.sp = _sp;
		
		aboutusbtn = (LinearLayout) v.findViewById(R.id.setting_aboutus);
		helpbtn = (LinearLayout) v.findViewById(R.id.setting_help);
		reflushbtn = (LinearLayout) v.findViewById(R.id.setting_reflushbtn);
		exitbtn = (LinearLayout) v.findViewById(R.id.setting_loginoutbtn);
		xieyibtn=(LinearLayout)v.findViewById(R.id.setting_xieyi);
	    
		aboutusbtn.setOnClickListener(this);
		helpbtn.setOnClickListener(this);
		reflushbtn.setOnClickListener(this);
		exitbtn.setOnClickListener(this);
		xieyibtn.setOnClickListener(this);
	}
	
	/**
	 * Tells rows apart by comparing references with the stored views, so only views bound in the
	 * constructor match; any other view falls through and nothing happens.
	 */
	public void onClick(View v)
	{
		if (v == aboutusbtn)
		{
			// The page path goes on the shared SourcePanel rather than in the intent, which only
			// carries the kind, so it must be set before the activity starts.
			sp.webfilestr = "file:///android_asset/aboutus.html";
			
			Intent intent = new Intent();
			intent.putExtra("kind", "webfile");
			intent.setClass(context, PublicActivity.class);
			context.startActivity(intent);
		}
		else if (v == helpbtn)
		{
			sp.webfilestr = "file:///android_asset/help.html";
			
			Intent intent = new Intent();
			intent.putExtra("kind", "webfile");
			intent.setClass(context, PublicActivity.class);
			context.startActivity(intent);
		}else if(v==xieyibtn){
			sp.webfilestr = "file:///android_asset/xieyi.html";
			
			Intent intent = new Intent();
			intent.putExtra("kind", "webfile");
			intent.setClass(context, PublicActivity.class);
			context.startActivity(intent);
		}
		else if (v == exitbtn)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("提示");
			builder.setMessage("继续操作将退出该账号，是否继续?").
			setPositiveButton("退出", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Clears the preference file named after the package plus "_logininfo"; the
					// cast in the finish call below requires this Context to be a PublicActivity,
					// or it throws ClassCastException.
					SharedPreferences sharedPrefs = context.getApplicationContext().getSharedPreferences(context.getPackageName() + "_logininfo", Context.MODE_PRIVATE);  
					SharedPreferences.Editor editor = sharedPrefs.edit();
					editor.clear();
					// commit writes synchronously, so the saved login is gone before the session
					// fields are dropped and the activity finishes.
					editor.commit();
					
					// Drops the in-memory session, so User.onClick treats the user as logged out
					// (sp.player is null).
					sp.currentclass = null;
					sp.currentorderinfo = null;
					sp.currentorderlist = null;
					sp.currentschool = null;
					sp.player = null;
					
					// Read by User.onResume, which then clears the flag and reloads the avatar and
					// user info.
					sp.isreflushuserinfo = true;
					
					((PublicActivity)context).finish();
				}
				
		    }).setNegativeButton("取消",null).show();
		}
		else if (v == reflushbtn)
		{
			// The query sends sp.version, so the service's reply codes refer to that version.
			HandlerNet net = new HandlerNet(context.getString(R.string.service_url)+"/api?action=checkversion&version="+sp.version+"&type=android&app=sign", context, "正在获取数据");
			net.setcomlistener(new HandlerNet.OnComPlate(){

				public void complate(Object result) {
					// A null result, a parse error or a reply code other than 0, 1 or 2 all leave
					// the screen with no dialog.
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
								// Only the first entry of "list" is used; an empty list throws and
								// is swallowed by the catch below.
								JSONObject appversion = reply.getJSONArray("list").getJSONObject(0);
								sp.appurl = appversion.getString("url");
								
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setTitle("更新提示");
								builder.setMessage("有新版本，是否现在更新？").
								setPositiveButton("更新", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										Intent intent = new Intent(Intent.ACTION_VIEW);
										// Reads sp.appurl when the button is pressed, so it opens
										// the URL stored by the most recent version check.
										intent.setData(Uri.parse(sp.appurl));
										context.startActivity(intent);  
									}
							    }).setNegativeButton("取消", new DialogInterface.OnClickListener(){
							    	public void onClick(DialogInterface dialog, int which) {
							    		
							    	}
							    }).show();
							}
							else if (code == 2)
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setTitle("更新提示");
								builder.setMessage("已经是最新版了").setPositiveButton("确定", null).show();
							}
							else if (code == 0)
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setTitle("提示");
								builder.setMessage("没检测到该版本").
								setPositiveButton("确定", null).show();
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
}
