/*
 * Shows a company profile taken from sp.currentschool and wires three buttons. The download button
 * opens the company's app URL. The class button puts a placeholder class into the shared
 * sp.currentclass, then opens PublicActivity with kind "baoming" and type "company". The service
 * button logs into KFAPIs as the current user or as a visitor, then starts a chat.
 */
package com.raltenex.znsign.mainface;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltetro.lib.interfaces.KFAPIs;
import com.raltenex.library.common.FQReceiveThread;
import com.raltenex.library.common.Utils;
import com.raltenex.znsign.PublicActivity;
import com.raltenex.znsign.R;
import com.raltenex.znsign.common.SourcePanel;
import com.raltenex.znsign.obj.ObjClass;

import java.util.ArrayList;

public class Company implements OnClickListener{
	private Context context;
	private SourcePanel sp;
	private TextView schoolnametxt,schooladdress,info,classbtn;
	private LinearLayout downbtn, severbtn;
	private ArrayList<ObjClass> classlist = new ArrayList<>();
	private ImageView logo;
	
	private Intent intent = new Intent();
	
	public Company(Context _context,View v, SourcePanel _sp) {
		context = _context;
		sp = _sp;
		logo = (ImageView) v.findViewById(R.id.cplogo);
		schoolnametxt = (TextView) v.findViewById(R.id.bm_classname);
		schooladdress = (TextView) v.findViewById(R.id.cpaddress);
		info = (TextView) v.findViewById(R.id.cpinfo);
		severbtn = (LinearLayout) v.findViewById(R.id.severbtn);
		// A power of 1 hides the service button and 2 shows it; any other value keeps the
		// visibility set in the layout.
		if(sp.currentschool.getPower() == 1)
		{
			severbtn.setVisibility(View.GONE);
		}
		else if(sp.currentschool.getPower() == 2)
		{
			severbtn.setVisibility(View.VISIBLE);
		}
		severbtn.setOnClickListener(this);
		schoolnametxt.setText(sp.currentschool.getSchoolname());
		schooladdress.setText(sp.currentschool.getAddress());
		// Turns the stored markers into plain text: "<br>" becomes a newline and "<sp>" becomes a
		// space. replaceAll treats them as regexes, but neither contains special characters.
		String infostr = sp.currentschool.getInfo().replaceAll("<br>", "\n");   
		infostr = infostr.replaceAll("<sp>", " ");
		info.setText(infostr);
		String logostr = sp.currentschool.getLogo();
		if(!logostr.equals(""))
		{
			// The handler runs on the main thread and shows the downloaded bitmap only for what 1
			// with a non-null bitmap.
			FQReceiveThread rt = new FQReceiveThread(context.getString(R.string.service_url)+"/"+logostr,0, new Handler(){
				public void handleMessage(Message msg) {
					switch (msg.what)
					{
						case 1:
							Bitmap bitmap = (Bitmap) msg.obj;
							if(bitmap!=null)
							{
								logo.setImageBitmap(Utils.getcirclerect(bitmap,10));
							}
							break;
					}
				}});
			rt.start();
		}
		downbtn = (LinearLayout) v.findViewById(R.id.downbtn);
		downbtn.setOnClickListener(this);
		classbtn = (TextView) v.findViewById(R.id.cp_classname);
		classbtn.setOnClickListener(this);
	}
	
	public void onClick(View v) {
		if (v == downbtn) {
			// A null or empty app URL makes the tap do nothing.
			if(!TextUtils.isEmpty(sp.currentschool.getAppurl()))
			{
				Intent intent = new Intent(Intent.ACTION_VIEW); 
				intent.setData(Uri.parse(sp.currentschool.getAppurl())); 
				context.startActivity(intent);  
			}
		}
		else if(v == classbtn)
		{
			// This overwrites the shared current class, so the next screen reads this placeholder
			// with id 0, price 0 and the title 代理报名.
			sp.currentclass = new ObjClass();
			sp.currentclass.setId(0);
			sp.currentclass.setInfo("代理报名");
			sp.currentclass.setLogo("");
			sp.currentclass.setPrice(0);
			sp.currentclass.setSchoolid(sp.currentschool.getSchoolid());
			sp.currentclass.setTitle("代理报名");
			// The intent field is reused on every tap, and putExtra replaces the same two keys
			// each time.
			intent.putExtra("kind", "baoming");
			intent.putExtra("type", "company");
			intent.setClass(context, PublicActivity.class);
			context.startActivity(intent);
		}
		else if (v == severbtn) {
			// The fixed avatar is used for visitors and for users whose avatar string is empty.
			String avatar = "http://203.0.113.10/PHP/XMPP/gyfd/chat/web/img/user-avatar.png";
	        if(sp.player != null)
			{
	        	if(sp.player.getAvatar().length() > 0){
	        		avatar = context.getString(R.string.service_url)+"/"+sp.player.getAvatar();
	        	}
		        // A logged-in user is identified to KFAPIs as "10000_" plus their user id. Without
		        // a player, a visitor login is used, and the chat opens either way.
		        KFAPIs.loginWithUserID("10000_"+sp.player.getUserid(), context);
			}
			else
			{
				KFAPIs.visitorLogin(context);
			}
			KFAPIs.startChat(context, "YOUR_KEFU_WORKGROUP", "示例客服", sp.currentschool.getSchoolname()+"有新访客", false, 5, 
		            context.getString(R.string.service_url)+"/source/avatar.png", //客服头像  
		            avatar, //访客头像  
		            false, //是否需要强制人工坐席接待  
		            false, //是否不要自动发送咨询内容
		            null);
		}
	}
}
