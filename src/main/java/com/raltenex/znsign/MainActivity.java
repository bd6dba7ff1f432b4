/*
 * Splash screen: it loads the saved login, prepares the local area database, shows the stored
 * start image and starts a countdown to PublicActivity. When a network is available, it locates
 * the device with GetArea and reports to the initnotice API through initcount. The reply cancels
 * the countdown and decides what happens next: restart the countdown, show an update prompt or a
 * notice, or exit. The reply may also carry a new start image, which ReceiveThread downloads and
 * the handler rescales, shows and stores for the next launch. Many paths end in handlernext, and
 * its isover guard makes sure PublicActivity opens only once.
 */
package com.raltenex.znsign;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.raltenex.library.common.HandlerNet;
import com.raltenex.library.common.Utils;
import com.raltenex.znsign.common.HandlerInfoSql;
import com.raltenex.znsign.common.SourcePanel;
import com.raltenex.znsign.common.openapi.GetArea;
import com.raltenex.znsign.obj.Loading;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressWarnings("deprecation")
public class MainActivity extends Activity {
	/**
	 * Preferences file named after the package plus "_logininfo", for example
	 * "com.raltenex.znsign_logininfo"; it holds username, password and pwmd5.
	 */
	private SharedPreferences logininfo;
	private ImageView bgimg;
	private SourcePanel sp = null;
	Loading loadobj=null;
	/**
	 * Countdown length in milliseconds; it is replaced by the stored start image's showtime when
	 * that image exists.
	 */
	private int showtime=3000; //默认时间时为3s
	/**
	 * Set from a code 1 reply and copied into a newly created Loading; it stays 0 when the reply
	 * has no list entry.
	 */
	int showload=0;
	private HandlerInfoSql his;
	private String DATABASE_NAME="area.db";
	/**
	 * Once true, handlernext does nothing, so countdowns, dialogs and error callbacks cannot start
	 * PublicActivity a second time.
	 */
	boolean isover=false;
	//定时器
	private CountDownTimer cdtimer=null;
	/**
	 * Fetched lazily in initdata and kept so later calls reuse it.
	 */
	private TelephonyManager tm=null;
	private String phonenum="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		logininfo=this.getApplicationContext().getSharedPreferences(this.getPackageName()+"_logininfo", Activity.MODE_PRIVATE);
		bgimg=(ImageView) findViewById(R.id.app_loadingimg);
		sp=(SourcePanel) getApplication();
		// Must run before the login URL below is built, because that URL carries signstr as
		// appsign.
		sp.signstr= getSign();
		// data_path must be set before initsqldata and HandlerInfoSql use it to find area.db.
		sp.data_path="/data"+Environment.getDataDirectory().getAbsolutePath() + "/" + this.getPackageName() + "/databases/";
		// Fills sp.version and sp.IMEI, which the login and initnotice URLs below read.
		initdata();
		String ausername = logininfo.getString("username", "");
		String apassword = logininfo.getString("password", "");
		// Login keeps only the digest; a password saved by an earlier version is hashed as before
		String apwmd5 = logininfo.getString("pwmd5", TextUtils.isEmpty(apassword) ? "" : Utils.string2MD5(apassword));
		// The background login runs only when both a username and a digest are present; otherwise
		// the splash continues without one.
		if(!TextUtils.isEmpty(ausername) && !TextUtils.isEmpty(apwmd5)){
			sp.handlerlogin(getString(R.string.service_url)+"/api?action=login1&version="+sp.version+"&type=android&appsign="+sp.signstr+"&username="+ausername+"&password="+apwmd5+"&app=sign",MainActivity.this);
		}
		
		if(his==null){
		 his=new HandlerInfoSql(sp.data_path);
		}
		// The database has to exist before the loading_table query that follows.
		initsqldata();
		//可以加载
		loadobj=his.getloading("select * from loading_table where loadid=?", new String[] {"0"});
		if(loadobj!=null){
			if(loadobj.getImg()!=null){
				Bitmap bitmap = BitmapFactory.decodeByteArray(loadobj.getImg(), 0,loadobj.getImg().length);
				if(bitmap!=null && bgimg!=null){
					bgimg.setImageBitmap(bitmap);
				}
				// showtime changes only when a stored image exists, so a row without an image
				// keeps the 3000 ms default.
				showtime=loadobj.getShowtime();
			}
			//默认启动
			handlernt();
		}
		//判断是否有网络可以链接
		boolean result = Utils.isNetworkConnected(this);
		// Offline, the stored or default showtime alone decides when the next page opens.
		if(!result){//没有网络使用默认的存储数据
			handlernt();
		}else{
			// Both callbacks call initcount; a failed location only drops the lat, lon, province
			// and city parameters.
			GetArea getarea=new GetArea(this);
			getarea.setOnGetArea(new GetArea.OnGetArea() {
				
				@Override
				public void oncomple(BDLocation location) {
					sp.selprovince=location.getProvince();
					sp.selcity=location.getCity();
					sp.selarea=location.getDistrict();
					//定位成功
					initcount(getString(R.string.service_url)+"/api?action=initnotice&version="+sp.version+"&type=android&ime="+
							sp.IMEI+"&app=sign"+"&lat="+location.getLatitude()+"&lon="+location.getLongitude()+"&province="+
							location.getProvince()+"&city="+location.getCity());
				}
				
				@Override
				public void onerror(int b) {
					//定位失败
					initcount(getString(R.string.service_url)+"/api?action=initnotice&version="+sp.version+"&type=android&ime="+
							sp.IMEI+"&app=sign");
				}
			});
		}
	}
	//初始化数据库数据
		private void initsqldata(){
			// Copies the bundled asset only when the target file is missing, so an existing copy
			// is never overwritten. The copy runs in chunks of up to 1024 bytes.
			String dbfile=sp.data_path+DATABASE_NAME;
			//判断数据库是否存在
			File files = new File(dbfile);
			if(!files.exists()){
				InputStream is = null;
				FileOutputStream fos = null;
				try {
					is = getResources().getAssets().open(DATABASE_NAME);
					new File(sp.data_path).mkdirs();
					fos=new FileOutputStream(dbfile);
					byte [] buffer=new byte[1024];
					int count=0;
					// read returns -1 at end of stream, which ends the loop.
					while((count=is.read(buffer))>0){
						fos.write(buffer, 0, count);
					}
					fos.close();
			        is.close();
					Toast.makeText(MainActivity.this, "初始化成功", Toast.LENGTH_SHORT).show();
			        }catch (FileNotFoundException e) {
			        e.printStackTrace();
				Toast.makeText(MainActivity.this, "导出数据库错误:FileNotFoundException", Toast.LENGTH_SHORT).show();
			    } catch (IOException e) {
			        e.printStackTrace();
			        		Toast.makeText(MainActivity.this, "导出数据库错误:IOException", Toast.LENGTH_SHORT).show();
			    } finally {
					try {
						if (fos != null) fos.close();
						if (is != null) is.close();
					} catch (IOException e) {
					}
			    }
			}
		}
	/**
	 * Scans every installed package for this app's own name and returns the first signature as a
	 * char string. It returns null if the package is not in the list.
	 */
	private String getSign(){  
        // 获取所有安装在本机上的应用程序信息的列表  
        List<PackageInfo> apps =getPackageManager().getInstalledPackages(PackageManager.GET_SIGNATURES); 
  
        // 检查列表中是否包含要比较的应用程序信息  
        Iterator<PackageInfo> iter = apps.iterator();  
        while(iter.hasNext()){  
            PackageInfo info = iter.next();  
    
            String packageName = info.packageName;  
  
            // Only this app's own entry matters; all other packages are skipped.
            if (packageName.equals(getPackageName())) {
                return info.signatures[0].toCharsString();  
            }  
        }  
        return  null;  
    } 
	/**
	 * 接收Android自定义上下文的Handler对象
	 */
	public Handler handler = new Handler() {
		/**
		 * 接收到消息后处理
		 */
		@Override
		public void handleMessage(Message msg) {
			// Message 1 comes from ReceiveThread; msg.obj is the downloaded bitmap or null.
			switch (msg.what) {
			case 1: {
				Bitmap bitmap = (Bitmap)msg.obj; 
				// A null view or a failed download leaves both the shown image and the stored row
				// unchanged.
				if(bgimg!=null)
				if(bitmap!=null){
                    //适应拉伸
					Matrix matrix = new Matrix(); 
					// The scales are chosen independently so the image fills the view exactly, and
					// the aspect ratio can change. For example, a 540x960 image in a 1080x1920
					// view gives fw = fh = 2.0, while a 1080x1080 image in that view gives fw =
					// 1.0 and fh ≈ 1.78.
					float fw=(float)(bgimg.getWidth())/(float)(bitmap.getWidth());
					float fh=(float)(bgimg.getHeight())/(float)(bitmap.getHeight());
					matrix.postScale(fw,fh); //长和宽放大缩小的比例
					Bitmap resizeBmp = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
					if(resizeBmp!=null){
						if(bgimg!=null){
							bgimg.setImageBitmap(resizeBmp);
						}
						ByteArrayOutputStream baos = new ByteArrayOutputStream();  
						// PNG is lossless, so the quality value 60 has no effect; the bytes are
						// the scaled image that the next launch decodes in onCreate.
						resizeBmp.compress(Bitmap.CompressFormat.PNG, 60, baos);
						byte [] by=baos.toByteArray(); 
						// loadobj was replaced in initcount before the thread started, so the new
						// id, showtime and url are stored with the image.
						loadobj.setImg(by);
						his.cleanloading();
						his.setloading(loadobj);
					}
				}
				break;
			}
			default:

			}
		}

	};
	/**
	 * The flag is set before the activity starts, so a second call that arrives in the meantime
	 * returns at once.
	 */
	private void handlernext(){
		if(!isover){
			isover=true;
		Intent intent=new Intent();
		intent.putExtra("kind", "main");
		intent.setClass(this, PublicActivity.class);
		startActivity(intent);
		finish();
		}
	}
	//倒计时结束后进入下一页
	private void handlernt(){
		// The tick interval is unused; only onFinish matters. With the 3000 ms default, the next
		// page opens after about 3 s.
		cdtimer=new CountDownTimer(showtime, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
			}
			@Override
			public void onFinish() {
				handlernext();
			}
		}.start();
	}
	//通知后台，根据返回结果决定下一步的流程
	private void  initcount(String neturl){
		// The complate callback receives the initnotice reply. handlererror covers a failed
		// request.
		HandlerNet net=new HandlerNet(neturl, this,"");
		net.setcomlistener(new HandlerNet.OnComPlate() {
			@Override
			public void complate(Object result) {
				// A null result leaves the running countdown alone, so the splash still moves on
				// when it ends.
				if (result != null) {
					System.out.println(result.toString());
					//停止定时器
					if(cdtimer!=null){
						// The countdown is stopped first, so the reply alone decides the next
						// step; each branch restarts the countdown or waits for a dialog button.
						cdtimer.cancel();
						cdtimer=null;
					}
					try {
						// 获取json对象
						JSONTokener jsonParser = new JSONTokener(result
								.toString());
						JSONObject reply = (JSONObject) jsonParser.nextValue();
						System.out.println("initnotice====" + result.toString());
						// A missing or non-integer "result" throws here, and the outer catch falls
						// back to a fresh countdown.
						int code = reply.getInt("result");
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
						
						// Code 0 restarts the countdown, code 1 reads list[0] and picks an action,
						// and any other code restarts the countdown.
						if(code==0){
							//下一步
							handlernt();
						}else if(code==1){
							//获得通知
							JSONObject appversion = reply.getJSONArray("list").getJSONObject(0);
							// The url, banner flags and bannertimes are stored in the shared
							// application object before the action is chosen.
							sp.appurl=appversion.getString("url");
							int actiontype= appversion.getInt("actiontype");
							showload=appversion.getInt("showload");//为1则显示，否则关闭
							int showbanner=appversion.getInt("showbanner");
							int showapplist=appversion.getInt("showapplist");
							sp.showapplist=(showapplist==1)?true:false;
							sp.showbanner=(showbanner==1)?true:false;
							sp.reflushtimes=appversion.getInt("bannertimes");
							// Action 0 restarts the countdown, 1 offers an update, 2 and 3 show a
							// notice that must be confirmed, 4 shows a notice and then exits, and
							// 5 shows a notice and then opens the url.
							if(actiontype==0){
				                //正常启动
								handlernt();
							}else if(actiontype==1){
								//更新提示
								AlertDialog.Builder builder2 = new AlertDialog.Builder(MainActivity.this);  
						          builder2.setTitle("更新提示")
						                  .setMessage("有新版本，是否现在更新？")
						                  .setPositiveButton("更新",new DialogInterface.OnClickListener(){

						                     @Override
						                     public void onClick(DialogInterface dialog, int which) {
						            				// The next page starts first, and the view intent
						            				// for the download url is started after it.
						            				handlernext();
						            				Intent intent = new Intent("android.intent.action.VIEW");
						           	        	    intent.setData(Uri.parse(sp.appurl));
						           	        	    startActivity(intent);
						                     }
						                  })
						                  .setNegativeButton("取消",new DialogInterface.OnClickListener(){
						                     @Override
						                     public void onClick(DialogInterface dialog, int which) {
						                    	 
						                    	 handlernext();
						                     }
						                  })
						                  // back closes the prompt as 取消 does
						                  .setOnCancelListener(new DialogInterface.OnCancelListener(){
						                     @Override
						                     public void onCancel(DialogInterface dialog) {
						                    	 handlernext();
						                     }
						                  }).show();
							}else if(actiontype==2){
								//检查通告
								AlertDialog.Builder builder1 = new AlertDialog.Builder(MainActivity.this);
								builder1.setTitle("通知");
								// The dialog cannot be dismissed with back, so the only way on is
								// its button.
								builder1.setCancelable(false);
								builder1.setMessage(reply.getString("notice"))
								.setPositiveButton("确定",new DialogInterface.OnClickListener(){

						                     @Override
						                     public void onClick(DialogInterface dialog, int which) {
						                    	 handlernext();
						                     }
											
						                  }).create().show();
								
							}else if(actiontype==3){
								AlertDialog.Builder builder1 = new AlertDialog.Builder(MainActivity.this);
								builder1.setCancelable(false);
								builder1.setTitle("公告");
								builder1.setMessage(reply.getString("notice"))
								.setPositiveButton("确定",new DialogInterface.OnClickListener(){

						                     @Override
						                     public void onClick(DialogInterface dialog, int which) {
						                    	 handlernext();
						                     }
											
						                  }).create().show();
							}else if(actiontype==4){
								AlertDialog.Builder builder1 = new AlertDialog.Builder(MainActivity.this);
								builder1.setCancelable(false);
								builder1.setTitle("公告");
								builder1.setMessage(reply.getString("notice"))
								.setPositiveButton("确定",new DialogInterface.OnClickListener(){

						                     @Override
						                     public void onClick(DialogInterface dialog, int which) {
						                    	 // Ends the whole process, so the app cannot continue
						                    	 // past this notice.
						                    	 System.exit(0);
						                     }
											
						                  }).create().show();
							}else if(actiontype==5){//检查通告
								AlertDialog.Builder builder1 = new AlertDialog.Builder(MainActivity.this);
								builder1.setCancelable(false);
								builder1.setTitle("提示");
								builder1.setMessage(reply.getString("notice"))
								.setPositiveButton("确定",new DialogInterface.OnClickListener(){

						                     @Override
						                     public void onClick(DialogInterface dialog, int which) {
						                    	 handlernext();
						            				try{
						                    	 	// The list is read again inside the click; if that
						                    	 	// fails, the error is only printed and the next page
						                    	 	// has already opened.
						                    	 	JSONObject appversion = reply.getJSONArray("list").getJSONObject(0);
						                    	 	 sp.appurl=appversion.getString("url");
							            				Intent intent = new Intent("android.intent.action.VIEW");
							           	        	    intent.setData(Uri.parse(sp.appurl));
							           	        	    startActivity(intent);
						            				}catch (JSONException e) {
						    							e.printStackTrace();
						    						}
						                     }
											
						                  }).create().show();
							}
						}else{
							  //错误
							  handlernt();
						}
						// The start-image block runs after whichever branch ran above; a dialog
						// that is showing does not stop it.
						if(reply.has("loading")) {//启动图
							JSONObject  loadjson =reply.getJSONObject("loading");
							// A reply whose id matches the stored image skips the download
							// entirely.
							if(loadobj==null || loadobj.getId()!=loadjson.getInt("id")){
								loadobj=new Loading();
								loadobj.setId(loadjson.getInt("id"));
								//默认获取当前显示的时间
								loadobj.setShowtime(loadjson.getInt("showtime"));
								loadobj.setUrl(loadjson.getString("picurl"));
								loadobj.setShowload(showload);
								
								// With an empty picurl, loadobj is replaced in memory but nothing
								// is stored, because storing happens only in the handler.
								if(!loadobj.getUrl().equals("")){
									// picurl is relative and is appended to service_url after a
									// slash.
									ReceiveThread rt=new ReceiveThread(getString(R.string.service_url)+"/"+loadobj.getUrl());
									rt.start();
								}
							}
						}
					} catch (Exception e) {
						handlernt();
					}
					
				}

			}
			
			@Override
			public void handlererror() {
				// A failed request moves to the next page at once instead of waiting for the
				// countdown.
				handlernext();
			}
		});
	}
	/**
	 * Downloads the new start image off the main thread and passes it to handler as message 1.
	 */
	private class ReceiveThread extends Thread{

		String url="";
		ReceiveThread(String _url){
			url=_url;
			}

		@Override
		public void run(){
			// The bitmap may be null; the handler checks for that before using it.
			Bitmap bitmap =Utils.getfullBitMap(url,MainActivity.this);
			Message msg=new Message();
			msg.what=1;
			msg.obj=bitmap;
			handler.sendMessage(msg);
		}
	}
	//初始化
		private void initdata(){
			// If the package lookup fails, sp.version keeps whatever value it had before.
			PackageManager packageManager = getPackageManager();
			try {
				  PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
				  sp.version = packInfo.versionName;

				} catch (PackageManager.NameNotFoundException e1) {
				  e1.printStackTrace();
				} 
			DisplayMetrics dm=new DisplayMetrics(); 
			this.getWindowManager().getDefaultDisplay().getMetrics(dm);
			if(tm==null){
				tm=(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			}
			// The device id becomes the ime parameter of the initnotice URL.
			sp.IMEI=tm.getDeviceId();
			phonenum=tm.getLine1Number();
			// A "+86" prefix is removed, so "+86" followed by eleven digits leaves just the eleven
			// digits; numbers without the prefix, or null, pass through unchanged.
			if(phonenum!=null && phonenum.startsWith("+86")){
				phonenum=phonenum.substring(3);
			}
			sp.phonenum=phonenum;
		}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// a page that is left opens nothing later: not its countdown, nor a reply still on its way
		isover=true;
		// The cancelled timer stays referenced, and isover already blocks any navigation it might
		// still cause.
		if(cdtimer!=null){
			cdtimer.cancel();
		}
	}

}
