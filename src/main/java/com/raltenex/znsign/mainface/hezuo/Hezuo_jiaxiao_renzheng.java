/*
 * Binds a bank-account verification form to the views of a given layout, loads any stored record
 * from the service when constructed, and submits the form with an optional picture as a multipart
 * upload. The load reply fills the text fields, starts a background fetch of the stored picture
 * and sets istongbuservice, which gates submission. Tapping the image asks the hosting
 * PublicActivity for a photo, which comes back through addpic and sets filepath. The submit button
 * validates every field, asks for confirmation, then calls handlerdate, which adds a new record or
 * edits the loaded one depending on objrz. The context must be a PublicActivity, since click and
 * upload handlers cast it.
 */
package com.raltenex.znsign.mainface.hezuo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.raltenex.library.common.FQReceiveThread;
import com.raltenex.library.common.HandlerNet;
import com.raltenex.library.common.UploadFrom;
import com.raltenex.library.common.Utils;
import com.raltenex.znsign.PublicActivity;
import com.raltenex.znsign.R;
import com.raltenex.znsign.common.SourcePanel;
import com.raltenex.znsign.obj.ObjRenzheng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Hezuo_jiaxiao_renzheng implements View.OnClickListener{
	private Context context;	
	private SourcePanel sp;
	private ProgressDialog mProgressDialog;
	private ImageView rzimg;
	private TextView imginfobtn;
	private Button surebtn;
	private EditText cardnametxt,banktxt,bankareatxt,banknametxt,cardcodetxt;
	/**
	 * Stays null until a load reply with result 1 carries a record; null selects the add action,
	 * non-null the edit action with its id.
	 */
	private ObjRenzheng objrz=null;
	/**
	 * Set true by a load reply with code 1 or 0; until then the submit button only shows an alert,
	 * so a failed or unanswered load blocks submission.
	 */
	private boolean istongbuservice=false;
	/**
	 * Every picture passed to addpic is appended here, but only the latest one is saved to
	 * filepath and uploaded.
	 */
	private ArrayList<Bitmap> picarr=new ArrayList<Bitmap>();
	private String filepath;
	/**
	 * Copied from the text fields at submit time, so the confirmation dialog's listener, which
	 * runs later, sends the values that were validated.
	 */
	private String cardnamestr="",bankstr="",bankareastr="",banknamestr="",cardcodestr="";
	public Hezuo_jiaxiao_renzheng(Context _context,View v,SourcePanel _sp){
		this.context=_context;
		this.sp=_sp;			
		this.imginfobtn=(TextView)v.findViewById(R.id.jiaxiao_rz_imginfo);
		this.rzimg=(ImageView)v.findViewById(R.id.jiaxiao_rz_addbtn);
		// Placeholder image shown until a stored picture or a newly chosen one replaces it.
		rzimg.setImageBitmap(Utils.toRectPic(Utils.getbitmapfromdraw(this.context, R.drawable.add)));
		
		this.cardnametxt=(EditText)v.findViewById(R.id.jx_rz_cardname);
		this.banktxt=(EditText)v.findViewById(R.id.jx_rz_bank);
		this.bankareatxt=(EditText)v.findViewById(R.id.jx_rz_bankarea);
		this.banknametxt=(EditText)v.findViewById(R.id.jx_rz_bankname);
		this.cardcodetxt=(EditText)v.findViewById(R.id.jx_rz_cardcode);
		
		
		this.surebtn=(Button)v.findViewById(R.id.jx_rz_surebtn);
		surebtn.setOnClickListener(this);
		this.rzimg.setOnClickListener(this);
		this.imginfobtn.setOnClickListener(this);
		
		// Issued from the constructor, so the fields may stay empty until the reply arrives, and
		// submit is refused until then.
		handlernet("getrzinfo", this.context.getString(R.string.service_url)+"/signapi?action=login_rz&version="+sp.version+"&type=android&userid="+sp.player.getUserid(), "正在获取数据");
		
	}
	/**
	 * Wraps one GET request; kind selects how a result-1 reply is handled, and only "getrzinfo" is
	 * acted on. Null replies, non-JSON replies and replies missing expected keys end in the empty
	 * catch, leaving the form unchanged.
	 */
	private void handlernet(final String kind,String neturl,String notice){		
		HandlerNet net=new HandlerNet(neturl, this.context, notice);			
		net.setcomlistener(new HandlerNet.OnComPlate() {				
				@Override
				public void complate(Object result) {					
					if (result!=null) {												
						System.out.println(result.toString());
						try {
							JSONTokener jsonParser = new JSONTokener(result.toString());
							JSONObject reply = (JSONObject) jsonParser.nextValue();//主json 
							System.out.println(result.toString());
							// Code 1 means a stored record exists under "renzheng"; code 0 means
							// none, so the form starts empty but submission is still allowed.
							int code=reply.getInt("result");	
							if (code==1) {
								if (kind.equals("getrzinfo")) {
									// Set before the record is parsed, so a code-1 reply with a
									// missing key still unlocks submission while objrz is left
									// non-null and partly filled.
									istongbuservice=true;
									objrz=new ObjRenzheng();
									JSONObject objjson=reply.getJSONObject("renzheng");
									objrz.setId(objjson.getInt("id"));
									objrz.setUserid(objjson.getInt("userid"));
									objrz.setCardname(objjson.getString("cardname"));
									objrz.setBank(objjson.getString("bank"));
									objrz.setBankarea(objjson.getString("bankarea"));
									objrz.setBankname(objjson.getString("bankname"));
									objrz.setCardcode(objjson.getString("cardcode"));
									objrz.setRenzhengpic(objjson.getString("renzhengpic"));
									if (objrz!=null) {
										// An empty picture path skips the download; otherwise the
										// path is appended to the service URL, e.g. "up/a.jpg"
										// becomes service_url + "/up/a.jpg".
										if (!objrz.getRenzhengpic().equals("")) {
											new FQReceiveThread(context.getString(R.string.service_url)+"/"+objrz.getRenzhengpic(),0, new Handler(){
												@Override
												public void handleMessage(Message msg) {
													// Only a message with what 1 and a non-null Bitmap
													// replaces the image; anything else leaves the
													// placeholder.
													if (msg.what==1) {
														Bitmap pic=(Bitmap)msg.obj;
														if (pic!=null) {
															if (rzimg!=null) {
																rzimg.setImageBitmap(pic);
															}													
														}
													}
												}
												
											}).start();
											
										
										}
										// These run right after the download thread starts, so the
										// text fields fill before the picture arrives.
										cardnametxt.setText(objrz.getCardname());
										banktxt.setText(objrz.getBank());
										bankareatxt.setText(objrz.getBankarea());
										banknametxt.setText(objrz.getBankname());
										cardcodetxt.setText(objrz.getCardcode());
									}

								}																	
							}
							
							else if(code==0){
								if (kind.equals("getrzinfo")) {
									istongbuservice=true;
								}
							}
						} catch (Exception e) {									
						}
						
					}							
				}
				
				@Override
				public void handlererror() {					
					
					
				}
			});
		
	}
	/**
	 * Builds the form parameters, uploads filepath under the field name "avatar" to /signapi, and
	 * shows a non-cancelable progress dialog that the done and error callbacks dismiss.
	 */
	private void handlerdate(String cardname,String bank,String bankarea,String bankname,String cardcode){
		UploadFrom uploadUtil = UploadFrom.getInstance();
		uploadUtil.setOnUploadProcessListener( new UploadFrom.OnUploadProcessListener() {				 
            @Override
            public void onUploadDone(int responseCode, String message) {  
            	
				try {
					JSONTokener jsonParser = new JSONTokener(message);
					JSONObject reply = (JSONObject) jsonParser.nextValue();//主json 					
					// Code 1 (saved) and code 3 (edited) both close the activity; code 2 reports a
					// conflict whose wording depends on whether this was an add or an edit; any
					// other code or an unparsable message shows a generic failure toast.
					int code=reply.getInt("result");	
					if (code==1) {		
						((PublicActivity) context).finish();
						Toast.makeText(context, "保存成功,我们会尽快审核", Toast.LENGTH_SHORT).show();
					
					}else if (code == 2) {
						if (objrz==null) {
							Toast.makeText(context, "信息已存在，请不要重复提交", Toast.LENGTH_SHORT).show();
						}else {
							Toast.makeText(context, "信息不存在，请重新登录填写认证新消息", Toast.LENGTH_SHORT).show();
						}
						
					}else if (code == 3) {
						((PublicActivity) context).finish();
						Toast.makeText(context, "修改成功,我们会尽快审核", Toast.LENGTH_SHORT).show();
					}
					else {
						Toast.makeText(context, "提交数据失败", Toast.LENGTH_SHORT).show();								
					}
				}catch (Exception e) {	
					Toast.makeText(context, "提交数据失败", Toast.LENGTH_SHORT).show();
				}
            	
            	
            	
            	// Reached after every parse outcome, including the catch, so the dialog is cleared
            	// on success and failure alike.
            	mProgressDialog.dismiss();
            	mProgressDialog=null;
                
            }
            @Override 
            public void onUploadProcess(int uploadSize) {            	
            }  
            @Override 
            public void onError(int responseCode) {  
            	// Transport failure path; shows the same toast as an unknown reply code and clears
            	// the dialog.
            	Toast.makeText(context, "提交数据失败", Toast.LENGTH_SHORT).show();
            	mProgressDialog.dismiss();
            	mProgressDialog=null;
            }
	     }); 
	        

		// Any exception while building or starting the upload is only printed, and in that case no
		// progress dialog is shown.
		try{
			Map<String, String> params = new HashMap<String, String>();
			params.put("type", "android");
			params.put("version", sp.version); 
			// No loaded record means a new submission; otherwise the server needs rzid to know
			// which record to replace.
			if (objrz==null) {
				params.put("action", "addrenzheng");
			}else {
				params.put("action", "editrenzheng");
				params.put("rzid", String.valueOf(objrz.getId()));
			}
					
			params.put("userid", String.valueOf(sp.player.getUserid()));
			params.put("cardname", cardname);
			params.put("bank", bank);
			params.put("bankarea", bankarea);
			params.put("bankname", bankname);
			params.put("cardcode", cardcode);
			String requestURL = context.getString(R.string.service_url)+"/signapi";
			uploadUtil.uploadFile( filepath,"avatar", requestURL,params);	 
			// 显示进度框
		    if (mProgressDialog == null) {
			    mProgressDialog = new ProgressDialog(context);
			    mProgressDialog.setCancelable(false);
			    mProgressDialog.setMessage("正在保存数据");
			    mProgressDialog.show();
		    }
				
	    }catch(Exception e){
					e.printStackTrace();
		}
	}
	
	/**
	 * Shows the picture at once and saves it to storage; the returned path replaces filepath, so
	 * only the most recent picture is uploaded.
	 */
	public void addpic(Bitmap pic){
		this.picarr.add(pic);
		this.rzimg.setImageBitmap(pic);
		this.filepath=Utils.savePic(pic, this.context);
	}
	@Override
	public void onClick(View v) {
		// Views are matched by identity against the three views stored in the constructor.
		if (v==rzimg) {		
			((PublicActivity)this.context).handlerphoto(3);
		}
		else if (v==imginfobtn) {
			// The help page location travels through the shared SourcePanel; the intent itself
			// carries only kind "webfile".
			this.sp.webfilestr="file:///android_asset/rzshuoming.html";
			Intent it=new Intent();
			it.putExtra("kind", "webfile");
			it.setClass(context, PublicActivity.class);
			this.context.startActivity(it);
		}
		else if (v==surebtn) {
			if (!istongbuservice) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("提示");
				builder.setMessage("您尚未同步服务器，请重新登录").setPositiveButton("确定",null).show();
				return;
			}

			this.cardnamestr=this.cardnametxt.getText().toString();
			this.bankstr=this.banktxt.getText().toString();
			this.bankareastr=this.bankareatxt.getText().toString();
			this.banknamestr=this.banknametxt.getText().toString();
			this.cardcodestr=this.cardcodetxt.getText().toString();
			
			// Fields are checked in form order and only the first empty one is reported;
			// whitespace-only input passes, since only equality with "" is tested.
			if (this.cardnamestr.equals("")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("提示");
				builder.setMessage("账号名称不能为空").setPositiveButton("确定",null).show();
				return;
			}else if (this.bankstr.equals("")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("提示");
				builder.setMessage("开户银行不能为空").setPositiveButton("确定",null).show();
				return;
			}
			else if (this.bankareastr.equals("")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("提示");
				builder.setMessage("开户行所在地不能为空").setPositiveButton("确定",null).show();
				return;
			}
			else if (this.banknamestr.equals("")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("提示");
				builder.setMessage("开户行支行名称不能为空").setPositiveButton("确定",null).show();
				return;
			}
			else if (this.cardcodestr.equals("")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("提示");
				builder.setMessage("银行卡号不能为空").setPositiveButton("确定",null).show();
				return;
			}else {
				
				// Submission needs a second confirmation; cancelling sends nothing and leaves the
				// form as it is.
				final AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("认证");
				builder.setMessage("继续操作将进入认证流程，认证完成之前报名信息将不会显示，是否继续认证？").setPositiveButton("认证", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handlerdate(cardnamestr, bankstr, bankareastr, banknamestr, cardcodestr);
						
					}
				}).setNegativeButton("取消", null).show();
				
			}
			

		}
		
	}
	
}
