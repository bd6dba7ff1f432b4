/*
 * Submits a sign-in request for the given order number and the school held by sp.hezuoer, then
 * shows the service's message with an icon and text colour chosen from the reply code. The request
 * is built and its listener attached inside the constructor, so the view shows its result
 * asynchronously.
 */
package com.raltenex.znsign.mainface.hezuo;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltenex.library.common.HandlerNet;
import com.raltenex.znsign.R;
import com.raltenex.znsign.common.SourcePanel;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Hezuo_result {	
	private Context context;
	private SourcePanel sp;
	private ImageView resultlogo;
	private TextView resulttxt;
	public Hezuo_result(Context _context,View v,SourcePanel _sp,String ordernum){
		this.context=_context;
		this.sp=_sp;
		this.resulttxt=(TextView)v.findViewById(R.id.hz_result);
		this.resultlogo=(ImageView)v.findViewById(R.id.hz_resultlogo);
		// The query carries the school id, the order number and sp.signstr as appsign,
		// concatenated without encoding.
		HandlerNet net=new HandlerNet(this.context.getString(R.string.service_url)+"/signapi?action=studentsign&version="+sp.version+"&type=android&schoolid="+sp.hezuoer.getSchoolid()+"&ordernum="+ordernum+"&app=sign&appsign="+sp.signstr, this.context, "正在提交报道消息");			
		net.setcomlistener(new HandlerNet.OnComPlate() {				
				@Override
				public void complate(Object result) {					
					if (result!=null) {												
						System.out.println(result.toString());
						try {
							JSONTokener jsonParser = new JSONTokener(result.toString());
							JSONObject reply = (JSONObject) jsonParser.nextValue();//主json 
							System.out.println(result.toString());
							int code=reply.getInt("result");	
							// Code 1 shows the success icon, 0 the failure icon in red, and any
							// other code a question icon, each with its own text colour.
							if (code==1){
								resultlogo.setBackgroundResource(R.drawable.result_success);
								resulttxt.setTextColor(0xff26bba8);
							}else if (code==0) {
								resultlogo.setBackgroundResource(R.drawable.result_fail);
								resulttxt.setTextColor(Color.RED);
							}else {
								resultlogo.setBackgroundResource(R.drawable.result_question);
								resulttxt.setTextColor(0xffff8400);
							}
							// If msg is missing, the icon and colour have already changed but the
							// text keeps its earlier content.
							resulttxt.setText(reply.getString("msg"));
						}catch (Exception e) {									
						}															
					}							
				}
				
				@Override
				public void handlererror() {					
					
					
				}
			});
	}
}
