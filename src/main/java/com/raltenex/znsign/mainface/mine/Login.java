/*
 * Drives the login screen: it binds the inputs and buttons in the given view and prefills the
 * username and password from a private preferences file. Register and forgot-password taps open
 * PublicActivity on the phone-check step with type regist or edit, the value that Login_checkphone
 * and Login_setpw later branch on. A login tap validates the fields and sends the username and an
 * MD5 digest of the password through HandlerNet. On success it saves the login, fills sp.player
 * and closes the hosting PublicActivity.
 */
package com.raltenex.znsign.mainface.mine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.raltenex.library.common.HandlerNet;
import com.raltenex.library.common.Utils;
import com.raltenex.znsign.PublicActivity;
import com.raltenex.znsign.R;
import com.raltenex.znsign.common.SourcePanel;
import com.raltenex.znsign.obj.Player;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Login implements View.OnClickListener {
	
	private Context context;
	private View v;
	private SourcePanel sp;
	private EditText usernametxt,passwordtxt;
	private Button loginbtn;
	private TextView registbtn,forgetbtn;
	/**
	 * Preferences file named after the package plus _logininfo, opened on the application context
	 * so the same file is used whichever context is passed in.
	 */
	private SharedPreferences logininfo;

	
	public Login(Context _context,SourcePanel _sp,View _v) {
		this.context=_context;
		this.sp=_sp;
		this.v=_v;
		logininfo=context.getApplicationContext().getSharedPreferences(context.getPackageName()+"_logininfo", Context.MODE_PRIVATE);
		
		registbtn=(TextView) v.findViewById(R.id.login_registe);
		forgetbtn=(TextView) v.findViewById(R.id.login_forgetpw);
		usernametxt=(EditText) v.findViewById(R.id.login_username);
		passwordtxt=(EditText) v.findViewById(R.id.login_password);
		
		loginbtn=(Button) v.findViewById(R.id.login_loginBtn);
		registbtn.setOnClickListener(this);
		loginbtn.setOnClickListener(this);
		forgetbtn.setOnClickListener(this);
		
		// The password is only prefilled when a username is stored; a successful login removes the
		// password key and stores pwmd5 instead, so after that only the username comes back here.
		String username=logininfo.getString("username", "");
		String password=logininfo.getString("password", "");
		if (!TextUtils.isEmpty(username)) {
			usernametxt.setText(username);
			if (!TextUtils.isEmpty(password)) {
				passwordtxt.setText(password);
			}
		}
		
	}
	/**
	 * Each branch compares the clicked view by identity with the buttons bound in the constructor;
	 * a click from any other view does nothing.
	 */
	@Override
	public void onClick(View v) {
		if (v==registbtn) {
			Intent intent = new Intent();
			// kind selects the phone-check page, and type regist is carried through
			// Login_checkphone to Login_setpw, where it picks the registe1 action.
			intent.putExtra("kind", "checkphone");
			intent.putExtra("type", "regist");
			intent.setClass(context, PublicActivity.class);
			context.startActivity(intent);
		}else if (v==forgetbtn) {
			Intent intent = new Intent();
			intent.putExtra("kind", "checkphone");
			// type edit sends the same flow to the editpw1 action instead.
			intent.putExtra("type", "edit");
			intent.setClass(context, PublicActivity.class);
			context.startActivity(intent);
		}
		else if (v==loginbtn) {
			String username=usernametxt.getText().toString();
			String password=passwordtxt.getText().toString();
			// Checks run in order: empty username, then phone-number format via Utils.isphonenum,
			// then empty password. Each failure shows a dialog and stops before any request is
			// built.
			if (username.equals("")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("\u63d0\u793a");
				builder.setMessage("\u7528\u6237\u540d\u4e0d\u80fd\u4e3a\u7a7a").setPositiveButton("\u786e\u5b9a", null).show();
			}else {
				if(!Utils.isphonenum(username)){
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("\u63d0\u793a");
					builder.setMessage("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u624b\u673a\u53f7\u7801").setPositiveButton("\u786e\u5b9a", null).show();	
				}else {
					if (password.length()==0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle("\u63d0\u793a");
						builder.setMessage("\u8bf7\u8f93\u5165\u5bc6\u7801").setPositiveButton("\u786e\u5b9a", null).show();
						return;
					}
			        // Only the Utils.string2MD5 digest of the password goes into the query. The
			        // same function is applied again when saving, so the stored pwmd5 matches the
			        // value sent as long as the field is unchanged.
			        HandlerNet net=new HandlerNet( context.getString(R.string.service_url)
							+"/api?action=login1&version="+sp.version
							+"&type=android&appsign="+sp.signstr
							+"&username="+username
							+"&password="+Utils.string2MD5(password)
							+"&app=sign",context,"\u6b63\u5728\u767b\u9646");
					net.setcomlistener(new HandlerNet.OnComPlate(){
						@Override
						public void handlererror() {}
			
						@Override
						public void complate(Object result) {
							try {
								JSONTokener jsonParser = new JSONTokener(result.toString());
								JSONObject reply = (JSONObject) jsonParser.nextValue();
								System.out.println(reply);
								// Codes 0 and 4 show the same message, 2 and 3 have their own, 1
								// is success, and any other code falls to the generic retry
								// message.
								int code=reply.getInt("result");
								if (code==0) {
									Toast.makeText(context, "\u5bc6\u7801\u9519\u8bef", Toast.LENGTH_SHORT).show();
								}else if (code==1) {
									//将用户名和服务器核对的密码摘要写入程序，不存密码本身
									SharedPreferences.Editor editor=logininfo.edit();
									// The username and password are re-read from the fields when
									// the reply arrives, not taken from the values that were sent.
									editor.putString("username", usernametxt.getText().toString());
									editor.remove("password");
									editor.putString("pwmd5", Utils.string2MD5(passwordtxt.getText().toString()));
									editor.commit();
									
									// The flag is set before the player fields are parsed. If
									// phone, username, userid or avator is missing, the getter
									// throws and the catch below sets sp.player back to null,
									// while the committed preferences and this flag stay set.
									sp.isreflushuserinfo=true;
			                        JSONObject userinfo=reply.getJSONObject("player");
			                        sp.player=new Player();
			                        sp.player.setEmailphone(userinfo.getString("phone"));
			                        sp.player.setNickname(userinfo.getString("username"));
			                        sp.player.setUserid(userinfo.getInt("userid"));
			                        sp.player.setAvatar(userinfo.getString("avator"));
									((PublicActivity)context).finish();
								}else if (code==2) {
									Toast.makeText(context, "\u8d26\u53f7\u4e0d\u5b58\u5728", Toast.LENGTH_SHORT).show();
								}
								else if (code==3) {
									Toast.makeText(context, "\u7b7e\u540d\u9519\u8bef", Toast.LENGTH_SHORT).show();
								}
								else if (code==4) {
									Toast.makeText(context, "\u5bc6\u7801\u9519\u8bef", Toast.LENGTH_SHORT).show();
								}
								else {
									Toast.makeText(context, "\u767b\u9646\u9519\u8bef\uff0c\u8bf7\u91cd\u8bd5", Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e) {
								// Any parse failure ends up here, including a reply that is not a
								// JSON object and so fails the cast.
								sp.player=null;
								Toast.makeText(context, "\u767b\u9646\u9519\u8bef\uff0c\u8bf7\u91cd\u8bd5", Toast.LENGTH_SHORT).show();
							}	
						}
					});
				}   
			   }
			}
	    }  
}
