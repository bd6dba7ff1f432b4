/*
 * Lets the user create a new course from a form whose fields and button are looked up in the given
 * view. The constructor binds the form and registers this object as the button's click listener. A
 * click reads and validates the fields in a fixed order and shows a toast for the first failed
 * rule. If all rules pass, it sends an addclass request carrying the school id from the shared
 * SourcePanel. A reply with result 1 closes the hosting PublicActivity.
 */
package com.raltenex.znsign.mainface.hezuo;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.raltenex.library.common.HandlerNet;
import com.raltenex.znsign.PublicActivity;
import com.raltenex.znsign.R;
import com.raltenex.znsign.common.SourcePanel;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Hezuo_AddClass implements View.OnClickListener{

	private View v; 
	private Button addbtn; 
	private Context context; 
	private SourcePanel sp;
	
	private EditText nametxt;
	private EditText yongjintxt;
	private EditText pricetxt;
	private EditText infotxt;
	
	
	
public Hezuo_AddClass(Context _context,View v,SourcePanel _sp) {

		this.context = _context;
		this.v = v;
		this.sp = _sp;
		
		// The view passed in must contain all four field ids and the button id; the fields are
		// read again on every click.
		this.nametxt = (EditText) v.findViewById(R.id.hac_classname);
		this.pricetxt = (EditText) v.findViewById(R.id.hac_classprice);
		this.yongjintxt = (EditText) v.findViewById(R.id.hac_classyongjin);
		this.infotxt = (EditText) v.findViewById(R.id.hac_classinfo);
		
		addbtn = (Button) v.findViewById(R.id.hac_classadd);
		addbtn.setOnClickListener(this);
		
	}

@Override
public void onClick(View v) {
	// Only the add button triggers the form, even if this listener is attached to other views.
	if(v == addbtn){
		
		// empty fields are reported by the checks below instead of failing to parse; text that is no
		// number (such as a lone ".") counts as 0, so the lower limits below report it
		double price = 0, yongjin = 0;
		try {
			price = pricetxt.getText().toString().equals("") ? 0 : Double.parseDouble(pricetxt.getText().toString());
			yongjin = yongjintxt.getText().toString().equals("") ? 0 : Double.parseDouble(yongjintxt.getText().toString());
		} catch (NumberFormatException e) {
		}
		
		
		// Only the first failed rule is shown, so fixing one field can bring up the next message.
		if(nametxt.getText().toString().equals("")){
			Toast.makeText(context, "课程名称不能为空", Toast.LENGTH_SHORT).show();
		}else if(pricetxt.getText().toString().equals("")){
			Toast.makeText(context, "学费不能为空", Toast.LENGTH_SHORT).show();
		}else if(price<30){
			Toast.makeText(context, "学费不能低于30", Toast.LENGTH_SHORT).show();
		}else if(yongjintxt.getText().toString().equals("")){
			Toast.makeText(context, "佣金不能为空", Toast.LENGTH_SHORT).show();
		}else if(yongjin<(20+price*0.006)){
			Toast.makeText(context, "佣金不能低于"+(20+price*0.006), Toast.LENGTH_SHORT).show();
		}
		else if(yongjin>price||yongjin==price){
			Toast.makeText(context, "学费必须大于佣金", Toast.LENGTH_SHORT).show();
		}else if(infotxt.getText().toString().equals("")){
			Toast.makeText(context, "课程简介不能为空", Toast.LENGTH_SHORT).show();
		}else{
			
			try {
				
				
				// Fee and commission are sent as Java doubles, so 100 becomes "100.0". Name and
				// description are URL-encoded as UTF-8 because free text with "&" or "=" would
				// otherwise break the query.
				HandlerNet net = new HandlerNet(context.getString(R.string.service_url)+"/signapi?action=addclass&version="+sp.version+"&type=android&schoolid="+sp.hezuoer.getSchoolid()+"&price="+price+"&yongjin="+yongjin+"&classname="+URLEncoder.encode(nametxt.getText().toString(), "utf-8")+"&info="+URLEncoder.encode(infotxt.getText().toString(), "utf-8"),context,"正在添加课程");
				
				net.setcomlistener(new HandlerNet.OnComPlate() {
					
					@Override
					public void complate(Object result) {
						
						
						// A null result produces no toast, so the form stays open without
						// feedback.
						if(result!=null){
							System.out.println(result.toString());
							
							try {
								JSONTokener jsonParser = new JSONTokener(result.toString());
								JSONObject reply = (JSONObject) jsonParser.nextValue();
								
								System.out.println(result.toString());

								// Any result other than 1 counts as a failure. Parse errors are
								// swallowed by the catch below.
								if(reply.getInt("result")==1){
									Toast.makeText(context, "添加成功", Toast.LENGTH_SHORT).show();
									((PublicActivity) context).finish();
								}else{
									Toast.makeText(context, "添加失败", Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e) {
							}
							
						}
					}
					
					
					@Override
					public void handlererror() {
						
					}
				});
				
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is a charset every Java platform must support, so this branch is not
				// expected to run.
				e.printStackTrace();
			}
			
		}
	}
}
}
