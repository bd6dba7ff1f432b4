/*
 * Handles the last step of registration or password reset. It checks that the password and its
 * confirmation are non-empty and equal, then submits the phone number and an MD5 digest of the
 * password to the registe1 or editpw1 action chosen by type. A result of 1 clears sp.player and
 * shows a dialog whose buttons both close the hosting PublicActivity. A result of 2 gives a
 * type-specific message, and anything else a generic failure message.
 */
package com.raltenex.znsign.mainface.mine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.raltenex.library.common.HandlerNet;
import com.raltenex.library.common.Utils;
import com.raltenex.znsign.PublicActivity;
import com.raltenex.znsign.R;
import com.raltenex.znsign.common.SourcePanel;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Login_setpw implements View.OnClickListener  {

	private Context context;
	private SourcePanel sp;
	private View v;
	private EditText passwordtxt,passwordtxts;
	private Button surebtn;
	/**
	 * phonenum is the number verified on the previous step and goes into the request as is.
	 */
	private String type="regist",phonenum;
	
	
	public Login_setpw(Context _context,SourcePanel _sp,View _v,String _type,String _phonenum) {
		this.context=_context;
		this.sp=_sp;
		this.v=_v;
		this.type=_type;
		this.phonenum=_phonenum;
		
		passwordtxt=(EditText) v.findViewById(R.id.setpw_pw);
		passwordtxts=(EditText) v.findViewById(R.id.setpw_rpw);
		surebtn=(Button) v.findViewById(R.id.setpw_handlerup);
		surebtn.setOnClickListener(this);
	}

	
	@Override
	public void onClick(View v) {
	   String pw=passwordtxt.getText().toString();
	   String pws=passwordtxts.getText().toString();
	   // Checks stop at the first failure: empty password, empty confirmation, then mismatch. Each
	   // is shown in a dialog without contacting the server.
	   if (pw.equals("")) {
		   AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("\u63d0\u793a");
			builder.setMessage("\u5bc6\u7801\u4e3a\u7a7a").setPositiveButton("\u786e\u5b9a", null).show();
		}else if (pws.equals("")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("\u63d0\u793a");
			builder.setMessage("\u786e\u8ba4\u5bc6\u7801\u4e3a\u7a7a").setPositiveButton("\u786e\u5b9a", null).show();
		}else if (!pw.equals(pws)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("\u63d0\u793a");
			builder.setMessage("\u5bc6\u7801\u548c\u786e\u8ba4\u5bc6\u7801\u4e0d\u4e00\u81f4").setPositiveButton("\u786e\u5b9a", null).show();
		}else {
			//判断是注册还是忘记密码
			String neturl="";
			// Only regist and edit build a URL; any other type leaves neturl as the empty string
			// assigned above.
			if (type.equals("regist")) {
				neturl=context.getString(R.string.service_url)+"/api?action=registe1&version="+sp.version
						+"&type=android&phone="+phonenum
						+"&password="+Utils.string2MD5(pw)
						+"&app=sign";
			}else if (type.equals("edit")) {
				neturl=context.getString(R.string.service_url)+"/api?action=editpw1&version="+sp.version
						+"&type=android&phone="+phonenum
						+"&password="+Utils.string2MD5(pw)
						+"&app=sign";
			}
			  HandlerNet net=new HandlerNet(neturl,context,"\u6b63\u5728\u63d0\u4ea4\u670d\u52a1\u5668");
			    net.setcomlistener(new HandlerNet.OnComPlate() {
					@Override
					public void handlererror() {}
					
					@Override
					public void complate(Object result) {
						// A malformed reply or a missing result field is swallowed by the empty
						// catch below, and no message is shown.
						try {
				             JSONTokener jsonParser = new JSONTokener(result.toString());
				             JSONObject reply = (JSONObject) jsonParser.nextValue();
				             System.out.println(reply);
				             int code=reply.getInt("result");
				             if (code==1) {
				            	 // sp.player is cleared on success for both regist and edit.
				            	 sp.player=null;
				            	 AlertDialog.Builder builder = new AlertDialog.Builder(context);
									builder.setTitle("\u63d0\u793a");
									// Both dialog buttons just finish the activity and differ only
									// in label.
									builder.setMessage("\u64cd\u4f5c\u6210\u529f\uff0c\u662f\u5426\u73b0\u5728\u767b\u9646?").setPositiveButton("\u767b\u9646", new DialogInterface.OnClickListener(){
										@Override
										public void onClick(DialogInterface dialog, int which) {
											((PublicActivity)context).finish();
										}
										
									}).setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener(){
										@Override
										public void onClick(DialogInterface dialog, int which) {
											((PublicActivity)context).finish();
										}
									}).show();
							}else if (code==2) {
								// Code 2 is reported differently for each type; any other type
								// shows nothing for it.
								if (type.equals("regist")) {
									Toast.makeText(context, "\u8be5\u53f7\u7801\u5df2\u6ce8\u518c", Toast.LENGTH_SHORT).show();	
								}
								else if (type.equals("edit")) {
									Toast.makeText(context, "\u4e0d\u5b58\u5728\u8be5\u8d26\u53f7", Toast.LENGTH_SHORT).show();	
								}
							}else {
								Toast.makeText(context, "\u64cd\u4f5c\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5", Toast.LENGTH_SHORT).show();
							}
				            } catch (Exception e) {}	
					}
				});
		}
	}
	
	
}
