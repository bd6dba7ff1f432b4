/*
 * Drives the phone-verification step shared by registration and password reset. The code button
 * validates the phone number, asks HandlerSms to send a code and starts a 60-second countdown on
 * the button. The next button validates the phone number and code and passes them, with the stored
 * type, to HandlerSms.checkcode.
 */
package com.raltenex.znsign.mainface.mine;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.raltenex.library.common.Utils;
import com.raltenex.znsign.R;
import com.raltenex.znsign.common.SourcePanel;
import com.raltenex.znsign.common.openapi.HandlerSms;

public class Login_checkphone implements View.OnClickListener {
	
	
	private Context context;
	private SourcePanel sp;
	private View v;
	private EditText phonetxt,codetxt;
	private Button codebtn,nextbtn;
	private HandlerSms sms;
	
	/**
	 * Either regist or edit, set by the constructor and forwarded unchanged to checkcode.
	 */
	private String type="regist";
	private Handler handler=new Handler();
	private int currenttime=60;
	/**
	 * Ticks once per second on this object's Handler. Starting from 60 the button shows 59, 58 and
	 * so on; at 0 it restores its label, resets to 60 and becomes clickable again, so a full cycle
	 * is 60 ticks.
	 */
	private Runnable timeRun = new Runnable() {

		@Override
		public void run() {
			currenttime--;
			codebtn.setText(String.valueOf(currenttime)+"\u540e\u53ef\u91cd\u65b0\u83b7\u53d6");
			if (currenttime==0) {
				currenttime=60;
				handler.removeCallbacks(timeRun);
				codebtn.setText("\u53d1\u9001\u9a8c\u8bc1\u7801");
				codebtn.setClickable(true);
			}else{
				handler.postDelayed(timeRun, 1000);
			}
		}
	};
	


	public Login_checkphone(Context _context,SourcePanel _sp,View _v,String _type) {
		this.context=_context;
		this.sp=_sp;
		this.v=_v;
		this.type=_type;
		sms=new HandlerSms(context, sp);
		
		phonetxt=(EditText) v.findViewById(R.id.check_phone);
		codetxt=(EditText) v.findViewById(R.id.check_code);
		codebtn=(Button) v.findViewById(R.id.check_getcode);
		nextbtn=(Button) v.findViewById(R.id.check_handlerup);
		codebtn.setOnClickListener(this);
		nextbtn.setOnClickListener(this);
		
	}
	@Override
	public void onClick(View v) {
		// The phone text is read for both buttons because both validate it with the same rules.
		String phonestr=phonetxt.getText().toString();
		if (v==codebtn) {
			if (phonestr.length()==0) {
				Toast.makeText(context, "\u8bf7\u8f93\u5165\u624b\u673a\u53f7", Toast.LENGTH_SHORT).show();
			}else if (!Utils.isphonenum(phonestr)) {
				Toast.makeText(context, "\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u624b\u673a\u53f7", Toast.LENGTH_SHORT).show();
			}
			//可以发送验证码了
			else{
				// Removing pending ticks first stops a second tap from starting a parallel
				// countdown that would decrement twice per second.
				handler.removeCallbacks(timeRun);
				handler.postDelayed(timeRun, 1000);
				//发送验证码
				sms.sendcode(phonestr);
				// The button stays unclickable until the countdown reaches 0, which blocks repeat
				// code requests.
				codebtn.setClickable(false);
			}
		}else if (v==nextbtn) {
			String codestr=codetxt.getText().toString();
			if (phonestr.length()==0) {
				Toast.makeText(context, "\u8bf7\u8f93\u5165\u624b\u673a\u53f7", Toast.LENGTH_SHORT).show();
			}else if (!Utils.isphonenum(phonestr)) {
				Toast.makeText(context, "\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u624b\u673a\u53f7", Toast.LENGTH_SHORT).show();
			}else if (codestr.length()==0) {
				Toast.makeText(context, "\u8bf7\u8f93\u5165\u9a8c\u8bc1\u7801", Toast.LENGTH_SHORT).show();
			}else {
				//下一步
				sms.checkcode(phonestr, codestr,type);
			}
		}
	}

}
