/*
 * Fills a school detail screen from `sp.currentschool` and loads the school's logo on a background
 * thread. The school's info text has its `<br>` and `<sp>` markers turned into newlines and
 * spaces. It also fetches the school's class list from `signapi` and turns each returned class
 * into an `ObjClass` in `classlist` plus a tappable row. Tapping a row stores that class in
 * `sp.currentclass` and opens `PublicActivity` in `baoming` mode. The download button opens the
 * school's app URL with a view intent when the URL is not empty.
 */
package com.raltenex.znsign.mainface;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltenex.library.common.FQReceiveThread;
import com.raltenex.library.common.HandlerNet;
import com.raltenex.library.common.Utils;
import com.raltenex.znsign.PublicActivity;
import com.raltenex.znsign.R;
import com.raltenex.znsign.common.SourcePanel;
import com.raltenex.znsign.obj.ObjClass;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class School implements View.OnClickListener {
	private SourcePanel sp;
	private Context context;
	private View v;
	private LinearLayout downbtn;
	private ImageView logo;
	private TextView schoolnametxt, schooladdress, info;
	private LinearLayout listview;
	/**
	 * One intent is shared by every row; each tap writes the same extras again before starting it.
	 */
	private Intent intent=new Intent();
	/**
	 * Parsed classes in server order; a row's tag is its index here.
	 */
	private ArrayList<ObjClass> classlist=new ArrayList<ObjClass>();

	public School(final Context ctx, View v, SourcePanel sp, Bundle savedInstanceState) {
		context = ctx;
		this.v = v;
		this.sp = sp;
		logo = (ImageView) v.findViewById(R.id.cplogo);
		schoolnametxt = (TextView) v.findViewById(R.id.bm_classname);
		schooladdress = (TextView) v.findViewById(R.id.cpaddress);
		info = (TextView) v.findViewById(R.id.cpinfo);
		downbtn = (LinearLayout) v.findViewById(R.id.downbtn);
		downbtn.setOnClickListener(this);
		schoolnametxt.setText(sp.currentschool.getSchoolname());
		schooladdress.setText(sp.currentschool.getAddress());
		// `replaceAll` takes a regex, but these markers hold no special characters, so
		// `"A<br>B<sp>C"` becomes `"A\nB C"`.
		String infostr = sp.currentschool.getInfo().replaceAll("<br>", "\n");
		infostr = infostr.replaceAll("<sp>", " ");
		info.setText(infostr);
		String logostr = sp.currentschool.getLogo();
		// The logo URL is the service URL, a slash and the school's logo path. The `Handler` is
		// created here, so `handleMessage` runs on the thread building this view. `what == 1`
		// carries the bitmap, which is passed through `Utils.getcirclerect` with 10 before
		// display.
		FQReceiveThread thread_receive = new FQReceiveThread(
				context.getString(R.string.service_url) +"/"+ logostr, 0,
				new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (msg.what == 1) {
							Bitmap bitmap = (Bitmap) msg.obj;
							if (bitmap != null) {
								logo.setImageBitmap(Utils.getcirclerect(bitmap, 10));
							}
						}
					}
				});
		thread_receive.start();
		listview=(LinearLayout) v.findViewById(R.id.clclasslist);
		// Requests the classes of the current school by its id.
		HandlerNet net = new HandlerNet(context.getString(R.string.service_url)
				+ "/signapi?action=getclasslist&version="+sp.version+"&type=android&schoolid="+sp.currentschool.getSchoolid(),
				context, "正在获取详情");
		net.setcomlistener(new HandlerNet.OnComPlate() {
					@Override
					public void complate(Object result) {
						if (result != null) {
							System.out.println(result.toString());
							try {
								JSONTokener jsonParser = new JSONTokener(
										result.toString());
								JSONObject reply = (JSONObject) jsonParser.nextValue();
								System.out.println(result.toString());
								int code = reply.getInt("result");
								// Only code 1 builds rows; any other code leaves the list and
								// `listview` empty.
								if (code == 1) {
									JSONArray schoolarr = reply.getJSONArray("list");
									for (int i = 0; i < schoolarr.length(); i++) {
										ObjClass obj=new ObjClass();
										JSONObject objjson = schoolarr.getJSONObject(i);
										// A missing or mistyped field throws out of the loop, so
										// rows already added stay and the later ones are skipped.
										obj.setId(objjson.getInt("id"));
										obj.setInfo(objjson.getString("info"));
										obj.setLogo(objjson.getString("logo"));
										obj.setPrice(objjson.getDouble("price"));
										obj.setSchoolid(objjson.getInt("schoolid"));
										obj.setTitle(objjson.getString("title"));
										classlist.add(obj);
										// Each row is inflated from `item_class` without a parent
										// and attached to `listview` at the end of the iteration.
										LinearLayout list=(LinearLayout) ((PublicActivity) School.this.context).getLayoutInflater().inflate(R.layout.item_class, null);
										TextView classname=(TextView) list.findViewById(R.id.classname);
										TextView classprice=(TextView) list.findViewById(R.id.classprice);
										classname.setText(obj.getTitle());
										classprice.setText(String.valueOf(obj.getPrice()));
										// the row's index in classlist
										list.setTag(i);
										list.setOnClickListener(new View.OnClickListener() {
											
											@Override
											public void onClick(View v) {
												// The Integer tag is read back through its string
												// form, so a tag of 2 gives "2" and then index 2.
												String tag=String.valueOf(v.getTag());
												int index=Integer.parseInt(tag);
												sp.currentclass=classlist.get(index);
												intent.putExtra("kind", "baoming");
												intent.putExtra("type", "school");
												intent.setClass(School.this.context,PublicActivity.class);
												School.this.context.startActivity(intent);
											}
										});
										listview.addView(list);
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
	@Override
	public void onClick(View v) {
		if (v == downbtn) {
			// With no app URL the tap does nothing.
			if (!TextUtils.isEmpty(sp.currentschool.getAppurl())) {
				Intent intent = new Intent(Intent.ACTION_VIEW);  
				intent.setData(Uri.parse(sp.currentschool.getAppurl()));
				context.startActivity(intent);
			}
		}
	}

}
