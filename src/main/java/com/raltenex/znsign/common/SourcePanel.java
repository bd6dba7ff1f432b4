/*
 * Holds app-wide state in public fields on the Application object, so any component that reaches
 * it can read and change it. The state covers device and path strings, location choices, the
 * current user, class, school, partner and order objects, refresh flags, and the photo list that
 * ImgAdapter shows. handlerlogin sends a request through HandlerNet. When the reply's JSON has
 * result 1, it sets isreflushuserinfo and replaces player with one built from the reply's player
 * object. Parse errors and the error callback leave the state as it was.
 */
package com.raltenex.znsign.common;

import android.app.Application;
import android.content.Context;

import com.raltenex.library.common.HandlerNet;
import com.raltenex.znsign.obj.ObjClass;
import com.raltenex.znsign.obj.ObjImg;
import com.raltenex.znsign.obj.ObjOrderinfo;
import com.raltenex.znsign.obj.ObjOrderlist;
import com.raltenex.znsign.obj.ObjSchool;
import com.raltenex.znsign.obj.Obj_hezuoer;
import com.raltenex.znsign.obj.Player;

import java.util.ArrayList;

import org.json.JSONObject;
import org.json.JSONTokener;

public class SourcePanel extends Application {
	public int currentface = 0;
	public String version = "1.0";
	public String IMEI = "";
	public String appurl = "";
	public String phonenum = "";
	public String data_path = "";
	public String photopath = "";
	public String webfilestr = "";
	public Player player;//当前用户信息

	public String selprovince = "";
	public String selcity = "";
	public String selarea = "";
	public boolean showapplist = false;
	public boolean showbanner = false;
	public ObjClass currentclass;
	public ObjSchool currentschool;
	public Obj_hezuoer hezuoer;
	public ObjOrderlist currentorderlist;
	public ObjOrderinfo currentorderinfo;
	public int reflushtimes = 5;
	public boolean isreflushuserinfo = false;//标记userinfo已重新登录
	public boolean isreflushhezuo = false;//标记合作人信息
	public String signstr = "";
	public String servicesignstr = "";
	
	/**
	 * Read and changed in place by ImgAdapter and its download handler.
	 */
	public ArrayList<ObjImg> piclistarr = new ArrayList<ObjImg>();

	
	private Context context;
	public void handlerlogin(String url, Context _context) {
		context = _context;
		HandlerNet net = new HandlerNet(url, context, "");
		net.setcomlistener(new HandlerNet.OnComPlate() {

			public void complate(Object result) {
				JSONObject reply;
				try {
					JSONTokener jsonParser = new JSONTokener(result.toString());
					// 此时还未读取任何json文本，直接读取就是一个JSONObject对象。
					// 如果此时的读取顺序不对，仍然会抛出异常
					reply = (JSONObject) jsonParser.nextValue();
					System.out.println(reply);
					// A missing result key throws, and the catch below returns without changing
					// anything.
					int code = reply.getInt("result");
					if(code==1){
						// The flag is set before the player object is read and built.
						isreflushuserinfo = true;
						JSONObject userinfo = reply.getJSONObject("player");
						player = new Player();
						player.setEmailphone(userinfo.getString("phone"));
						player.setNickname(userinfo.getString("username"));
						player.setUserid(userinfo.getInt("userid"));		
						// The avatar is read from the key avator.
						player.setAvatar(userinfo.getString("avator"));
					}
				} catch (Exception e) {
					// Any exception ends the callback silently, including a ClassCastException
					// when the reply is not a JSON object.
					return;

				}
			}
			// Network errors are ignored, and player keeps its previous value.
			public void handlererror() {
				
			}

		});
	}
	
}
