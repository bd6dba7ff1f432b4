/*
 * Shows one of many screens in a single host activity, picked by the "kind" string in the launch
 * intent. onCreate inflates the matching layout into the mainface container, sets the title, and
 * hands the view and the shared SourcePanel application object to a screen controller. The header
 * buttons reopen this same activity with another kind. Once handlerphoto is called, a bottom sheet
 * starts the camera or the gallery with request codes derived from phototype. onActivityResult
 * then either passes bitmaps straight to a controller's addpic, or crops them through
 * startPhotoZoom and delivers them in setPicToView. sp.photopath carries the camera file path
 * across that round trip, and fromcode carries the last request code into startPhotoZoom.
 */
package com.raltenex.znsign;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltenex.library.common.Utils;
import com.raltenex.library.module.ButtomToWindow;
import com.raltenex.znsign.common.SourcePanel;
import com.raltenex.znsign.mainface.AreaList;
import com.raltenex.znsign.mainface.Baoming;
import com.raltenex.znsign.mainface.Company;
import com.raltenex.znsign.mainface.FQImageView;
import com.raltenex.znsign.mainface.FQListView;
import com.raltenex.znsign.mainface.Help;
import com.raltenex.znsign.mainface.Home;
import com.raltenex.znsign.mainface.OrderInfo;
import com.raltenex.znsign.mainface.Piclistview;
import com.raltenex.znsign.mainface.School;
import com.raltenex.znsign.mainface.Web_file;
import com.raltenex.znsign.mainface.hezuo.Hezuo_AddClass;
import com.raltenex.znsign.mainface.hezuo.Hezuo_Class;
import com.raltenex.znsign.mainface.hezuo.Hezuo_MyMoney;
import com.raltenex.znsign.mainface.hezuo.Hezuo_Student;
import com.raltenex.znsign.mainface.hezuo.Hezuo_addtoschool;
import com.raltenex.znsign.mainface.hezuo.Hezuo_jiaxiao;
import com.raltenex.znsign.mainface.hezuo.Hezuo_jiaxiao_info;
import com.raltenex.znsign.mainface.hezuo.Hezuo_jiaxiao_renzheng;
import com.raltenex.znsign.mainface.hezuo.Hezuo_result;
import com.raltenex.znsign.mainface.mine.Login;
import com.raltenex.znsign.mainface.mine.Login_checkphone;
import com.raltenex.znsign.mainface.mine.Login_setpw;
import com.raltenex.znsign.mainface.mine.Mine_msg;
import com.raltenex.znsign.mainface.mine.Mine_order;
import com.raltenex.znsign.mainface.mine.SetAddress;
import com.raltenex.znsign.mainface.mine.SetPhone;
import com.raltenex.znsign.mainface.mine.Setting;
import com.raltenex.znsign.mainface.mine.User;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener, so the header buttons and the photo-sheet buttons share one
 * onClick that tells them apart by object identity.
 */
public class PublicActivity extends Activity implements View.OnClickListener {
	// 获取路径传递过来的参数
	private Intent intent;
	// 页面跳转方式
	private String kind = "";
	// 提供中级容器以及Activity交互实现
	private SourcePanel sp;
	// 页面标题文字
	private TextView titleTxt;
	// 选择拍照或相册控件
	private ButtomToWindow checkphoto;
	/**
	 * Base request code stored by handlerphoto: the gallery starts with phototype and the camera
	 * with phototype + 1, so phototype 3 gives gallery 3 and camera 4, the pair onActivityResult
	 * adds to picture lists without cropping.
	 */
	private int phototype = 0;
	/**
	 * These three stay null until handlerphoto inflates the sheet, so before that no clicked view
	 * can match them in onClick.
	 */
	private TextView photobtn;
	private TextView camerabtn;
	private TextView cancelbtn;
	// 页面容器
	private LinearLayout mainface;
	// 要加载的内容视图
	private View vv;
	// 主页面视图加载
	private Home home;
	// 合作页面视图加载
	private Hezuo_jiaxiao hezuo;
	/**
	 * Kept in fields, unlike most controllers here, because onActivityResult, setPicToView or
	 * onResume call back into them; each stays null unless its kind was the one shown.
	 */
	private Hezuo_jiaxiao_info hezuoji;
	private Hezuo_jiaxiao_renzheng hezuorz;
	private User user;
	// 返回按钮
	private LinearLayout backbtn;
	/**
	 * Opens the area screen; only the "main" kind makes it visible.
	 */
	private LinearLayout areabtn;
	// 设置按钮
	private ImageView setting;
	/**
	 * Shows sp.selcity; onResume also reads its current text to decide whether the home screen
	 * must reload.
	 */
	private TextView area_citytxt;
	// 个人中心按钮
	private ImageView userbtn;
	// 查看图片列表
	private Piclistview piclistview;
	/**
	 * Request code of the latest result, saved so that startPhotoZoom can choose the matching crop
	 * request code.
	 */
	private int fromcode=0;
	// 课程管理
	private Hezuo_Class hz_class;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publicface);
		// The application object must be a SourcePanel, otherwise this cast throws; it is the
		// state shared with every controller.
		sp=(SourcePanel) getApplication();
		areabtn=(LinearLayout) findViewById(R.id.area_btn);
	
		mainface = (LinearLayout) findViewById(R.id.mainface);
		titleTxt = (TextView) findViewById(R.id.zuonu_hometxt);
		area_citytxt=(TextView) findViewById(R.id.area_cityname);
		backbtn = (LinearLayout) findViewById(R.id.head_backbtn);
	
		userbtn = (ImageView) findViewById(R.id.listbtn);
		// Hidden by default; only the "main" branch shows it again.
		userbtn.setVisibility(View.GONE);
		userbtn.setOnClickListener(this);
		backbtn.setOnClickListener(this);
		areabtn.setOnClickListener(this);
		
		intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		// Every launch must carry a "kind" string; without it kind is null and the first equals
		// call below throws.
		kind = bundle.getString("kind");

		// Only the home screen hides the back button and shows the user and area buttons, because
		// it is the root of the chain of PublicActivity instances.
		if (kind.equals("main")) {
			userbtn.setVisibility(View.VISIBLE);
			backbtn.setVisibility(View.GONE);
			areabtn.setVisibility(View.VISIBLE);
			titleTxt.setText("折扣报名");
			vv = View.inflate(this, R.layout.home, null);
			// The inflated view takes the container's own layout-param width and height, which may
			// be match/wrap constants rather than pixel sizes.
			mainface.addView(vv, mainface.getLayoutParams().width,
					mainface.getLayoutParams().height);
			home = new Home(this, vv,sp);
		} else if (kind.equals("school")) {
			// The current school's power picks the layout: 0 gives the school screen, 1 or 2 the
			// company screen, and any other value leaves the container empty with only the title
			// set.
			int power=sp.currentschool.getPower();
			titleTxt.setText(sp.currentschool.getSchoolname());
			if(power==0){
				vv = View.inflate(this, R.layout.school, null);
				mainface.addView(vv, mainface.getLayoutParams().width,
						mainface.getLayoutParams().height);
				new School(this,vv,sp,bundle);
			}else if(power==1||power==2){
				vv = View.inflate(this, R.layout.company, null);
				mainface.addView(vv, mainface.getLayoutParams().width,
						mainface.getLayoutParams().height);
				new Company(this, vv, sp);	
			}		
		}else if (kind.equals("baoming")) {
            titleTxt.setText("报名信息");
			vv = View.inflate(this, R.layout.baoming, null);
			mainface.addView(vv, mainface.getLayoutParams().width,
					mainface.getLayoutParams().height);
			new Baoming(this, vv, sp,bundle.getString("type"));
		} else if (kind.equals("login")) {
			titleTxt.setText("登陆");
			vv = View.inflate(this, R.layout.login, null);
			mainface.addView(vv, mainface.getLayoutParams().width,
					mainface.getLayoutParams().height);
			new Login(this, sp,vv);	
		}else if (kind.equals("checkphone")) {
			titleTxt.setText("验证账号");
			vv = View.inflate(this, R.layout.login_checkphone, null);
			mainface.addView(vv, mainface.getLayoutParams().width,
					mainface.getLayoutParams().height);
			new Login_checkphone(this, sp,vv,bundle.getString("type"));					
		}else if (kind.equals("setpw")) {
			titleTxt.setText("设置密码");
			vv = View.inflate(this, R.layout.login_setpw, null);
			mainface.addView(vv, mainface.getLayoutParams().width,
					mainface.getLayoutParams().height);
			// The password screen reads both the "type" and "phonenum" extras; a missing string
			// arrives as null.
			new Login_setpw(this, sp, vv, bundle.getString("type"),bundle.getString("phonenum"));
		}else if (kind.equals("hezuo")) {
			titleTxt.setText("驾校");
			vv = View.inflate(this, R.layout.hezuo_jiaxiao, null);
			mainface.addView(vv, mainface.getLayoutParams().width,
					mainface.getLayoutParams().height);
			hezuo = new Hezuo_jiaxiao(this, vv,sp);
		} else if(kind.equals("hezuo_jx_info")){
			titleTxt.setText("驾校信息");
			vv = View.inflate(this, R.layout.hezuo_jiaxiao_info, null);
			mainface.addView(vv, mainface.getLayoutParams().width,
					mainface.getLayoutParams().height);
		   // The info screen is told the power level and an action string from the extras.
		   hezuoji=new Hezuo_jiaxiao_info(this,vv,sp,bundle.getInt("power"),bundle.getString("action"));	
		}else if(kind.equals("hezuo_jx_renzheng")){
			titleTxt.setText("驾校认证");
			vv = View.inflate(this, R.layout.hezuo_jiaxiao_renzheng, null);
			mainface.addView(vv, mainface.getLayoutParams().width,
					mainface.getLayoutParams().height);
			hezuorz=new Hezuo_jiaxiao_renzheng(this,vv,sp);
		} else if (kind.equals("user")) {
			userbtn.setVisibility(View.GONE);
			titleTxt.setText("个人中心");
			vv = View.inflate(this, R.layout.mine, null);
			mainface.addView(vv, mainface.getLayoutParams().width,
					mainface.getLayoutParams().height);
			user = new User(this, vv,sp);
		}else if (kind.equals("area")) {
			userbtn.setVisibility(View.GONE);
			titleTxt.setText("设置区域");
			vv = View.inflate(this, R.layout.area, null);
			mainface.addView(vv, mainface.getLayoutParams().width,
					mainface.getLayoutParams().height);
			new AreaList(this, sp,vv);
		}else if (kind.equals("piclistview")) {
			titleTxt.setText("图片预览");
			vv = View.inflate(this, R.layout.piclistview, null);
			mainface.addView(vv, mainface.getLayoutParams().width,
					mainface.getLayoutParams().height);
		  piclistview=new Piclistview(this,vv,sp);	
		}else if (kind.equals("bigimg")) {
			titleTxt.setText("大图片预览");
			vv = View.inflate(this, R.layout.fq_imageview, null);
			mainface.addView(vv, mainface.getLayoutParams().width,
					mainface.getLayoutParams().height);
			// The "index" extra picks which image to show; Bundle.getInt yields 0 when it is
			// absent.
			new FQImageView(this, vv,sp,bundle.getInt("index"));	
		}else if (kind.equals("hz_class")) {
			titleTxt.setText("课程管理");
			vv = View.inflate(this, R.layout.hezuo_class, null);
			mainface.addView(vv, mainface.getLayoutParams().width,
					mainface.getLayoutParams().height);
		 hz_class=new Hezuo_Class(this,vv,sp);	
		}else if (kind.equals("hz_xueyuan")) {
			titleTxt.setText("我的学员");
			vv = View.inflate(this, R.layout.hezuo_studentlist, null);
			mainface.addView(vv, mainface.getLayoutParams().width,
					mainface.getLayoutParams().height);
			new Hezuo_Student(this,vv,sp);	
		}else if (kind.equals("hz_money")) {
			titleTxt.setText("我的账户");
			vv = View.inflate(this, R.layout.hezuo_mymoney, null);
			mainface.addView(vv, mainface.getLayoutParams().width,
					mainface.getLayoutParams().height);
			new Hezuo_MyMoney(this,vv,sp);	
		}else if (kind.equals("order")) {
			titleTxt.setText("我的订单");
			vv = View.inflate(this, R.layout.mine_order, null);
			mainface.addView(vv, mainface.getLayoutParams().width,
					mainface.getLayoutParams().height);
			// The order list is filtered by the "status" extra, 0 when it is absent.
			new Mine_order(this, vv, sp, bundle.getInt("status"));
		}else if (kind.equals("orderinfo")) {
			titleTxt.setText("订单详情");
			vv = View.inflate(this, R.layout.orderinfo, null);
			mainface.addView(vv, mainface.getLayoutParams().width,
					mainface.getLayoutParams().height);
			new OrderInfo(this, vv, sp);
		}else if (kind.equals("msg")) {
			titleTxt.setText("消息中心");
			vv = View.inflate(this, R.layout.mine_msg, null);
			mainface.addView(vv, mainface.getLayoutParams().width,
					mainface.getLayoutParams().height);
			new Mine_msg(this, sp,vv);
		}else if (kind.equals("youhuiquan")) {
			titleTxt.setText("优惠券");
			vv = View.inflate(this, R.layout.mine_youhuiquan, null);
			mainface.addView(vv, mainface.getLayoutParams().width,
					mainface.getLayoutParams().height);
			new FQListView(this, vv, sp,"youhuiquan");
		}else if (kind.equals("set_phone")) {
			titleTxt.setText("设置电话");
			vv = View.inflate(this, R.layout.set_phone, null);
			mainface.addView(vv, mainface.getLayoutParams().width,
					mainface.getLayoutParams().height);
			new SetPhone(this, vv, sp);
		}else if (kind.equals("set_address")) {
			titleTxt.setText("设置地址");
			vv = View.inflate(this, R.layout.set_address, null);
			mainface.addView(vv, mainface.getLayoutParams().width,
					mainface.getLayoutParams().height);
			new SetAddress(this, vv, sp);
		}else if (kind.equals("setting")) {
			titleTxt.setText("设置");
			vv = View.inflate(this, R.layout.setting, null);
			mainface.addView(vv, mainface.getLayoutParams().width,
					mainface.getLayoutParams().height);
			new Setting(this, vv, sp);
		}else if (kind.equals("hz_addtoschool")) {
			titleTxt.setText("递交驾校");
			vv = View.inflate(this, R.layout.hezuo_addtoschool, null);
			mainface.addView(vv, mainface.getLayoutParams().width,
					mainface.getLayoutParams().height);
			new Hezuo_addtoschool(this, vv, sp);
		}else if (kind.equals("hezuo_result")) {
			titleTxt.setText("报到结果");
			vv = View.inflate(this, R.layout.hezuo_result, null);
			mainface.addView(vv, mainface.getLayoutParams().width,
					mainface.getLayoutParams().height);
			new Hezuo_result(this, vv, sp,bundle.getString("ordernum"));
		}else if (kind.equals("webfile")) {
		    // No title is set here; titleTxt is passed to Web_file so that controller can fill it.
		    vv=View.inflate(this, R.layout.webview, null);
			mainface.addView(vv, mainface.getLayoutParams().width,
					mainface.getLayoutParams().height);	
			new Web_file(this, vv,sp,titleTxt);
		}else if (kind.equals("addclass")) {
			titleTxt.setText("添加课程");
			vv = View.inflate(this, R.layout.hezuo_addclass, null);
			mainface.addView(vv, mainface.getLayoutParams().width,
					mainface.getLayoutParams().height);
			new Hezuo_AddClass(this, vv, sp);
		}else if (kind.equals("help")) {
			titleTxt.setText("在线帮助");
			vv = View.inflate(this, R.layout.help, null);
			mainface.addView(vv, mainface.getLayoutParams().width,
					mainface.getLayoutParams().height);
			// A kind matching no branch leaves the page with an empty container and the layout's
			// default title.
			new Help(this, vv, sp);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		  // Back ends this screen on key down, so each PublicActivity opened on top returns to the
		  // one beneath it.
		  if (keyCode == KeyEvent.KEYCODE_BACK) {
			  finish();
		    }
		  return super.onKeyUp(keyCode, event);
    }

	@Override
	public void onClick(View v) {
		if (v == backbtn) {
			this.finish();
		} else if (v == setting) {
			// Every navigation reopens this same class with a different "kind" extra, stacking a
			// new instance on top.
			Intent intent = new Intent();
		     intent.putExtra("kind", "setting");
			intent.setClass(PublicActivity.this, PublicActivity.class);
			startActivity(intent);
		} else if (v == userbtn) {
			Intent intent = new Intent();
			intent.putExtra("kind", "user");
			intent.setClass(PublicActivity.this, PublicActivity.class);
			startActivity(intent);
		} else if (v == areabtn) {
			Intent intent = new Intent();
			intent.putExtra("kind", "area");
			intent.setClass(PublicActivity.this, PublicActivity.class);
			startActivity(intent);
		} else if (v == camerabtn) {
			// The camera path is built under external storage and the folder created if missing.
			// The file name uses the current time in milliseconds, and the path is kept in
			// sp.photopath so onActivityResult can read the photo the camera writes there through
			// EXTRA_OUTPUT.
			try {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				String filepath = Environment.getExternalStorageDirectory()
						.getCanonicalFile()+"/raltenex/fresh/photo/";
				File photofile = new File(filepath);
				if (!photofile.exists()) {
					photofile.mkdirs();
				}
				sp.photopath=filepath + System.currentTimeMillis() + ".png";
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(sp.photopath)));
				startActivityForResult(intent, phototype + 1);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The sheet closes even when resolving the storage path throws.
			checkphoto.dismiss();
		} else if (v == photobtn) {
			// The gallery pick uses phototype itself, one less than the camera code for the same
			// purpose.
			Intent intent = new Intent(Intent.ACTION_PICK,
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setDataAndType(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			startActivityForResult(intent, phototype);
			checkphoto.dismiss();
		} else if (v == cancelbtn) {
			checkphoto.dismiss();
		}
	}

	// 选择图片来源
	public void handlerphoto(int _phototype) {
		// The base code is stored before the sheet opens, so the later clicks in onClick know
		// which request codes to use.
		this.phototype = _phototype;
		View vp = View.inflate(this, R.layout.checkphoto, null);
		checkphoto = new ButtomToWindow(this, vp);
		// The sheet is anchored to the focused view; the button listeners are attached after it is
		// shown.
		checkphoto.showAtLocation(getCurrentFocus(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		cancelbtn = (TextView) vp.findViewById(R.id.photo_cancel);
		cancelbtn.setOnClickListener(this);
		camerabtn = (TextView) vp.findViewById(R.id.photo_camer);
		camerabtn.setOnClickListener(this);
		photobtn = (TextView) vp.findViewById(R.id.photo_pic);
		photobtn.setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		
		// Recorded before branching because startPhotoZoom, called from inside this method, reads
		// it to choose the crop code.
		fromcode=requestCode;
		
		// No result check here: a cancelled pick returns null data, and the resulting exception is
		// swallowed by the catch. Each non-null controller decodes and receives its own copy of
		// the bitmap.
		if(requestCode==3||requestCode==6){// 从相册选取的图片加入图片列表
			try {
				if(hezuorz!=null){
				   hezuorz.addpic(MediaStore.Images.Media.getBitmap(
							this.getContentResolver(), data.getData()));
			   } 
				if(piclistview!=null){
					 piclistview.addpic(MediaStore.Images.Media.getBitmap(
								this.getContentResolver(), data.getData()));
				}

			} catch (Exception e) {
				e.printStackTrace();
			}	
		}else if((requestCode==4||requestCode==7)&&resultCode==RESULT_OK){// 拍照得到的图片加入图片列表（放弃拍照时没有照片）
			try{
				if(hezuorz!=null){
				hezuorz.addpic(Utils.getDiskBitmap(sp.photopath));
				}
				if(piclistview!=null){
				piclistview.addpic(Utils.getDiskBitmap(sp.photopath));
				}
			} catch (Exception e) {
				e.printStackTrace();
				
			}
		}else if (requestCode == 0||requestCode == 9||requestCode == 12) {// 从相册选取的图片，尺寸足够时进行裁剪
			if (data != null) {
				try {
				int	width = 200;
			    int	height = 200;
					Bitmap tbt = MediaStore.Images.Media.getBitmap(
							this.getContentResolver(), data.getData());
					System.out.println("tbt.getWidth()=" + tbt.getWidth()
							+ "<<tbt.getHeight()=" + tbt.getHeight());
					// For example, a 150x300 image fails because 150 < 200, so a warning dialog
					// appears and no crop starts; a 200x200 image passes.
					if (tbt.getWidth() < width || tbt.getHeight() < height) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								this);
						builder.setTitle("警告").setMessage("图片尺寸太小，无法裁减")
								.setPositiveButton("确定", null).show();
						return;
					} else {
						startPhotoZoom(data.getData());
					}
				} catch (Exception ee) {
					System.out.println(ee.getMessage());
				}
			}
		      

		} else if ((requestCode==1||requestCode==10||requestCode == 13)&&resultCode==RESULT_OK) {// 拍照返回，对照片进行裁剪（放弃拍照时没有照片可裁）
			try {
				File temp = new File(sp.photopath);
				this.startPhotoZoom(Uri.fromFile(temp));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (requestCode == 2||requestCode == 11||requestCode == 14) {// 取得裁剪后的图片
			// 放弃裁剪时 data 为空，需做非空判断
			if (data != null) {
				setPicToView(data);
			}
		}
	}

	/**
	 * 裁剪图片方法实现
	 * 
	 * @param uri
	 */

	public void startPhotoZoom(Uri uri) {
		// Requests a square 1:1 crop scaled to 100x100. return-data makes the cropped bitmap come
		// back in the "data" extra that setPicToView reads.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 100);
		intent.putExtra("outputY", 100);
		intent.putExtra("return-data", true);
		// 根据来源请求码选择裁剪结果的请求码
		if(fromcode<2){
			startActivityForResult(intent, 2);
		}else if(fromcode>8&&fromcode<11){
			startActivityForResult(intent, 11);
		}else if(fromcode>11&&fromcode<14){
			startActivityForResult(intent, 14);
		}

	}

	// 保存裁剪之后的图片数据
	private void setPicToView(Intent picdata) {
		// Without extras nothing happens; otherwise the same bitmap goes to every one of hezuoji,
		// hezuo and user that is non-null.
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			if(hezuoji!=null){
				hezuoji.addpic(photo);
			}
			if(hezuo!=null){
				hezuo.addpic(photo);
			}
			if (user!=null) {
				user.addpic(photo);
			}
		}
	}
	
	   @Override
	   public void onResume() {
	        super.onResume();
	        // The comparison runs before the text is updated below, so it sees the city shown
	        // before this resume. If it ran afterwards the two would always match and the home
	        // screen would never reload after a city change.
	        if(home!=null&&!sp.selcity.equals(area_citytxt.getText().toString())){
	        	 home.onResume();
	        }
	        // With no city selected, the label shows "未知". Because "" never equals "未知", the check
	        // above then reloads the home screen on every resume until a city is chosen.
	        if(sp.selcity.equals("")){
	        	area_citytxt.setText("未知");
	        }else{
	        	area_citytxt.setText(sp.selcity);
	        }
	       
	        // These controllers refresh on every resume, for example after returning from a screen
	        // opened on top of this one.
	        if(user!=null){
	        	user.onResume();
	        }
	        if(hz_class!=null){
	        	hz_class.onResume();
	        }
	        
	        if(hezuo!=null){
	        	hezuo.onResume();
	        }
	    }
	 
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
