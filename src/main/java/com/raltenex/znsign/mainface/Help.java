/*
 * Wires the three help rows to one click handler. The question row opens the bundled help page
 * through PublicActivity. The other two rows run the same steps: pick an avatar, sign the current
 * player or a visitor in through KFAPIs, then open a chat session.
 */
package com.raltenex.znsign.mainface;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.zaltetro.lib.interfaces.KFAPIs;
import com.raltenex.znsign.PublicActivity;
import com.raltenex.znsign.R;
import com.raltenex.znsign.common.SourcePanel;

public class Help implements View.OnClickListener {
	private Context context;
	private SourcePanel sp;
	private LinearLayout questionbtn, hezuobtn,kefubtn;

	public Help(Context context,View v, SourcePanel _sp) {
		super();
		this.context = context;
		sp = _sp;
		questionbtn = (LinearLayout) v.findViewById(R.id.help_question);
		hezuobtn = (LinearLayout) v.findViewById(R.id.help_hezuo);
		kefubtn=(LinearLayout) v.findViewById(R.id.help_kefu);
		questionbtn.setOnClickListener(this);
		hezuobtn.setOnClickListener(this);
		kefubtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v==questionbtn){
			// The page address goes through the shared SourcePanel, while the intent carries only
			// the kind "webfile".
			sp.webfilestr = "file:///android_asset/help.html";
			Intent intent = new Intent();
			intent.putExtra("kind", "webfile");
			intent.setClass(context, PublicActivity.class);
			context.startActivity(intent);
		}else if(v==kefubtn){
			
			// The avatar falls back to this fixed image. A player with a non-empty avatar path
			// gets it joined to service_url, so "a/b.png" becomes service_url + "/a/b.png".
			String avatar="http://203.0.113.10/PHP/XMPP/gyfd/chat/web/img/user-avatar.png";
			if(sp.player!=null){
    			if(sp.player.getAvatar().length()>0){
    				avatar=context.getString(R.string.service_url)+"/"+sp.player.getAvatar();
    			}
    			
                //1.用户登录系统：使用loginWithUserID接口，实现用户登录 （用户自己的帐号系统）
                KFAPIs.loginWithUserID(String.valueOf(sp.player.getUserid()),context);
    		}else{
    			// With no player, the chat runs as a visitor.
    			KFAPIs.visitorLogin(context);
    		}
			// A logged-in player is signed in again under the "10000_" prefix joined to their
			// email or phone.
			if(sp.player!=null){
				KFAPIs.loginWithUserID("10000_"+sp.player.getEmailphone(),context);
			}
			
			
			KFAPIs.startChat(context, "YOUR_WORKGROUP_ID", "星桥客服", "有新访客", false, 5, context.getString(R.string.service_url)+"/source/avatar.png", avatar, false, false, null);
			
		}else if(v==hezuobtn){
			String avatar="http://203.0.113.10/PHP/XMPP/gyfd/chat/web/img/user-avatar.png";
			if(sp.player!=null){
    			if(sp.player.getAvatar().length()>0){
    				avatar=context.getString(R.string.service_url)+"/"+sp.player.getAvatar();
    			}
    			
                //1.用户登录系统：使用loginWithUserID接口，实现用户登录 （用户自己的帐号系统）
                KFAPIs.loginWithUserID(String.valueOf(sp.player.getUserid()),context);
    		}else{
    			KFAPIs.visitorLogin(context);
    		}
			if(sp.player!=null){
				KFAPIs.loginWithUserID("10000_"+sp.player.getEmailphone(),context);
			}
			
			
			KFAPIs.startChat(context, "YOUR_WORKGROUP_ID", "星桥客服", "有新访客", false, 5, context.getString(R.string.service_url)+"/source/avatar.png", avatar, false, false, null);
		}
	}
}
