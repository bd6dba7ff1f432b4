/*
 * Keeps the shared picture list `sp.piclistarr` and shows it in a grid whose trailing extra cell
 * asks `PublicActivity` to add a photo. Tapping a picture records its position in `selindex` and
 * opens a bottom popup offering a full view, deletion or cancel, and both actions act on that
 * recorded index. Deletion drops a local entry at once but asks the server first for one that has
 * a net URL. The upload button saves each local bitmap to a file on a background thread and posts
 * the files with user and school parameters to `signapi`, clearing the list and raising
 * `isreflushhezuo` on success.
 */
package com.raltenex.znsign.mainface;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.raltenex.library.common.HandlerNet;
import com.raltenex.library.common.UploadFile;
import com.raltenex.library.common.Utils;
import com.raltenex.library.module.ButtomToWindow;
import com.raltenex.znsign.PublicActivity;
import com.raltenex.znsign.R;
import com.raltenex.znsign.adapter.ImgAdapter;
import com.raltenex.znsign.common.SourcePanel;
import com.raltenex.znsign.obj.ObjImg;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Serves as the click listener for the upload button and for the three popup buttons, telling them
 * apart by identity in `onClick`.
 */
public class Piclistview implements View.OnClickListener {
	private SourcePanel sp;
	private Context context;
	private View v;
	private TextView uploadbtn;
	private GridView picgridview;
	private ImgAdapter imgadapter;
	private TextView cancelbtn, bigimgbtn, delimgbtn;
	private ButtomToWindow checkphoto;
	/**
	 * Position in `piclistarr` of the picture tapped last; the full-view and delete branches both
	 * read it.
	 */
	private int selindex = 0;
	/**
	 * Built only while null and set back to null when an upload ends, so a tap while one is
	 * showing reuses it rather than stacking a second dialog.
	 */
	private ProgressDialog mProgressDialog;

	public Piclistview(Context ctx, View v, SourcePanel sp) {
		context = ctx;
		this.v = v;
		this.sp = sp;
		uploadbtn = (TextView) v.findViewById(R.id.piclist_upload);
		picgridview = (GridView) v.findViewById(R.id.picgridview);
		picgridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long arg3) {
				// the extra cell after the last picture adds a new one
				if (position == Piclistview.this.sp.piclistarr.size()) {
					((PublicActivity) Piclistview.this.context)
							.handlerphoto(6);
				} else {
					// Recorded before the popup is built because its buttons carry no index of
					// their own.
					selindex = position;
					handleredit();
				}
			}
		});
		WindowManager wm = ((PublicActivity) context)
				.getWindowManager();
		// Display width in pixels, handed to `ImgAdapter` together with the shared panel whose
		// list it shows.
		int width = wm.getDefaultDisplay().getWidth();
		imgadapter = new ImgAdapter(context, sp, width);
		picgridview.setAdapter(imgadapter);
		uploadbtn.setOnClickListener(this);
	}

	/**
	 * Appends at the end of the list, so the new picture appears just before the add cell once the
	 * grid is told to refresh.
	 */
	public void addpic(Bitmap pic) {
		ObjImg obj = new ObjImg();
		obj.setImgbt(pic);
		sp.piclistarr.add(obj);
		imgadapter.notifyDataSetChanged();
	}

	/**
	 * Inflates a fresh `checkphoto` popup on each call and relabels its camera and picture buttons
	 * as full view and delete; the button fields are overwritten, so `onClick` always matches
	 * against the latest popup.
	 */
	public void handleredit() {
		View vp = View.inflate(context, R.layout.checkphoto, null);
		checkphoto = new ButtomToWindow((PublicActivity) context, vp);
		checkphoto.showAtLocation(((PublicActivity) context).getCurrentFocus(),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		cancelbtn = (TextView) vp.findViewById(R.id.photo_cancel);
		cancelbtn.setOnClickListener(this);
		bigimgbtn = (TextView) vp.findViewById(R.id.photo_camer);
		bigimgbtn.setText("查看大图");
		bigimgbtn.setOnClickListener(this);
		delimgbtn = (TextView) vp.findViewById(R.id.photo_pic);
		delimgbtn.setText("删除");
		delimgbtn.setTextColor(Color.RED);
		delimgbtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == bigimgbtn) {
			checkphoto.dismiss();
			Intent intent = new Intent();
			// `PublicActivity` receives kind `bigimg` and the list index, not the bitmap itself.
			intent.putExtra("kind", "bigimg");
			intent.putExtra("index", selindex);
			intent.setClass(context, PublicActivity.class);
			context.startActivity(intent);
		} else if (v == delimgbtn) {
			checkphoto.dismiss();
			ObjImg delobj = sp.piclistarr.get(selindex);
			// An empty net URL marks a picture that exists only on the device, so it is removed
			// with no request.
			if (delobj.getNeturl().length() == 0) { // 本地的
				sp.piclistarr.remove(selindex);
				imgadapter.notifyDataSetChanged();
			} else { // 网络上的
				// The server entry is named by its service URL in `delimg`, alongside version,
				// user id and school id in the query string.
				HandlerNet net = new HandlerNet(
						context.getString(R.string.service_url)
								+ "/signapi?action=delschoolpic&version="+sp.version+"&type=android&userid="
								+ sp.player.getUserid() + "&schoolid="
								+ sp.hezuoer.getSchoolid() + "&delimg="
								+ delobj.getServiceurl(), context, "正在删除图片");
				net.setcomlistener(new HandlerNet.OnComPlate() {
					@Override
					public void complate(Object result) {
						if (result != null) {
							System.out.println(result.toString());
							try {
								JSONTokener jsonParser = new JSONTokener(result.toString());
								JSONObject reply = (JSONObject) jsonParser.nextValue();
								System.out.println(result.toString());
								// Code 1 removes the entry at `selindex`, code 2 reports a missing
								// account, and any other code shows a failure toast; a parse
								// exception leaves the list as it was.
								int code = reply.getInt("result");
								if (code == 1) {
									sp.piclistarr.remove(selindex);
									imgadapter.notifyDataSetChanged();
								} else if (code == 2) {
									Toast.makeText(context, "账号不存在", Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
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
		} else if (v == cancelbtn) {
			checkphoto.dismiss();
		} else if (v == uploadbtn) {
			// With an empty list no thread is started and only a toast is shown.
			if(sp.piclistarr.size()==0) {
				Toast.makeText(context, "您尚未选择图片", Toast.LENGTH_SHORT).show();
			}else {
				if (mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog(context);
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.setMessage("正在上传");
                    mProgressDialog.show();
                }
				// Saving bitmaps and the network upload run on a new thread, off the UI thread.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						ArrayList<File> uf = new ArrayList<File>();
						ArrayList<String> pp = new ArrayList<String>();
						// only pictures not yet on the server are uploaded
						for (int i = 0; i < sp.piclistarr.size(); i++) {
							ObjImg obj = sp.piclistarr.get(i);
							if (obj.getNeturl().equals("")) {
								String filepath = Utils.savePic(obj.getImgbt(),
										context);
								uf.add(new File(filepath));
								// Part names use the list index, not a count of uploads: for
								// `[remote, local, local]` the parts are `img1` and `img2`.
								pp.add("img" + String.valueOf(i));
							}
						}
							// Form fields sent with the files; the action name selects the
							// list-upload handler on `signapi`.
							Map<String, String> params = new HashMap<String, String>();
							params.put("action", "uploadschoolpiclist");
							params.put("type", "android");
							params.put("version", String.valueOf(sp.version));
							params.put("userid", String
									.valueOf(sp.player.getUserid()));
							params.put("schoolid",
									String.valueOf(sp.hezuoer.getSchoolid()));
							// `UploadFile` is a shared instance, so the listener set here is the
							// one in place when `handleruploadFile` runs just below.
							UploadFile uploadUtil = UploadFile.getInstance();
							uploadUtil
									.setOnUploadListener(new UploadFile.OnUploadListener() {

										@Override
										public void onUploadProcess(
												int uploadSize) {

										}

										@Override
										public void onUploadDone(
												int responseCode, String message) {
											// After success the whole list is cleared, remote
											// entries included, and isreflushhezuo is raised.
											// cleared on the main thread, where the grid reads the list
											((PublicActivity) context).runOnUiThread(new Runnable() {
												public void run() {
													sp.piclistarr.clear();
													imgadapter.notifyDataSetChanged();
												}
											});
											// The dialog is closed and nulled so the next upload
											// tap creates a new one.
											if (mProgressDialog != null) {
												mProgressDialog.dismiss();
												mProgressDialog = null;
											}
											sp.isreflushhezuo=true;
										}

										@Override
										public void onError(int responseCode) {
											((PublicActivity) context).runOnUiThread(new Runnable() {
												public void run() {
													Toast.makeText(context, "上传失败", Toast.LENGTH_SHORT).show();
												}
											});
											if (mProgressDialog != null) {
												mProgressDialog.dismiss();
												mProgressDialog = null;
											}
										}
									});
							uploadUtil.handleruploadFile(uf, pp,
									context.getString(R.string.service_url)
											+ "/signapi", params);
					}
				}).start();
			}
			
			
		}

	}
}
