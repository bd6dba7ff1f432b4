/*
 * Shows the partner school's courses in a swipe-menu list and handles deleting a course and
 * opening the add-course screen. The constructor sets up the list's delete menu and click handling
 * but loads nothing. The owner must call onResume to fetch the list, which rebuilds classlist and
 * sets a new adapter. Deleting goes through a confirm dialog and a delclass request, and a
 * successful delete calls the same fetch again so the list reflects the server. The classlist
 * field is shared by the fetch, the menu and the item-click code, which all index into it by list
 * position.
 */
package com.raltenex.znsign.mainface.hezuo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.raltenex.library.common.HandlerNet;
import com.raltenex.library.common.Utils;
import com.raltenex.library.refreshandslider.PullToRefreshSwipeMenuListView;
import com.raltenex.library.refreshandslider.SwipeMenu;
import com.raltenex.library.refreshandslider.SwipeMenuCreator;
import com.raltenex.library.refreshandslider.SwipeMenuItem;
import com.raltenex.znsign.PublicActivity;
import com.raltenex.znsign.R;
import com.raltenex.znsign.adapter.MyClassAdapter;
import com.raltenex.znsign.common.SourcePanel;
import com.raltenex.znsign.obj.ObjClass;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Hezuo_Class implements View.OnClickListener {

	private Context context;
	private View v;
	/**
	 * This one Intent is reused on every onClick, so the "kind" extra is overwritten each time
	 * rather than added to.
	 */
	private Intent intent = new Intent();
	private PullToRefreshSwipeMenuListView listview;
	private SourcePanel sp;
	
	
	private MyClassAdapter classadapter; 
	private ArrayList<ObjClass> classlist = new ArrayList<ObjClass>();
	
	
	
	public Hezuo_Class(Context _context,View v,SourcePanel _sp) {
		this.context = _context;
		this.v = v;
		this.sp = _sp;

		this.listview = (PullToRefreshSwipeMenuListView) v.findViewById(R.id.hz_classlistview);

		// Pull-to-refresh and load-more are both off, so the list changes only through onResume
		// and after a successful delete.
		this.listview.setPullRefreshEnable(false);
		this.listview.setPullLoadEnable(false);

		// The menu holds exactly one item, the delete button, which is why only index 0 is handled
		// below.
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						context.getApplicationContext());
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F,
						0x25)));
				deleteItem.setWidth(Utils.dp2px(context, 120));
				deleteItem.setIcon(R.drawable.ic_delete);
				menu.addMenuItem(deleteItem);
			}
		};

		this.listview.setMenuCreator(creator);
		
		this.listview.setOnMenuItemClickListener(new PullToRefreshSwipeMenuListView.OnMenuItemClickListener() {

			@Override
			public void onMenuItemClick(final int position, SwipeMenu menu, int index) {
				switch (index) {
					case 0://删除按钮
						// Menu positions 0 to size()-1 map directly onto classlist. With 3
						// courses, positions 0–2 ask to delete, and position 3 is ignored.
						if(position==classlist.size()){
							
						}else{
							new AlertDialog.Builder(context).setMessage("继续操作将删除该课程信息，是否确定删除？").setPositiveButton("删除",new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									
									// The course is looked up when the delete is confirmed, not
									// when the menu is swiped, so it comes from classlist as it
									// stands at that moment.
									final ObjClass delclass = classlist.get(position);
									
									
									// The school id comes from the course object itself rather
									// than from the logged-in partner in sp.
									HandlerNet net = new HandlerNet(context.getString(R.string.service_url)+"/signapi?action=delclass&version="+sp.version+"&type=android&classid="+delclass.getId()+"&schoolid="+delclass.getSchoolid(), context,"正在删除");
									net.setcomlistener(new HandlerNet.OnComPlate() {
										
										@Override
										public void complate(Object result) {
											try {
												// A reply that can't be read throws here, and the
												// catch below reports the delete as failed.
												JSONTokener jsonParser = new JSONTokener(result.toString());
												JSONObject reply = (JSONObject) jsonParser.nextValue();						

												int code = reply.getInt("result");
												// Code 1 means deleted and code 2 means the course
												// was not found. Every other code, and any
												// unreadable reply, shows the generic failure toast.
												if(code==1){
													Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
													Message msg = Message.obtain(); 
									     		    msg.what = 1; 
									     		    // The refetch is posted as message 1 to a new
									     		    // Handler, so getclasslist runs in a later message
									     		    // on that handler's looper instead of inside this
									     		    // callback.
									     		    new Handler(){

									         		   @Override 
									           		     public void handleMessage(Message msg) {
									           		    	 if(msg.what == 1){
									           		    		getclasslist();
									           		    	 }
									           		    	} 
									           		    	}.sendMessage(msg);
												}else if(code==2){
													Toast.makeText(context, "课程不存在", Toast.LENGTH_SHORT).show();
												}else{
													Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
												}
											} catch (Exception e) {
												Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
											}
										}
										
										@Override
										public void handlererror() {
											
										}
									});
									
								}
								
								
							}).setNegativeButton("取消", null).show();
						}
					break;
				}
			}
		});
		
		this.listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Item-click positions are compared against size()+1 rather than size(). With 3
				// courses, only a click at position 4 opens the add screen, and clicks on other
				// rows do nothing.
				if(position == classlist.size()+1){
					Intent intent = new Intent();
					intent.putExtra("kind", "addclass");
					intent.setClass(context, PublicActivity.class);
					context.startActivity(intent);
				
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Opens PublicActivity with kind "baoming" regardless of which view was clicked.
		this.intent.putExtra("kind", "baoming");
		this.intent.setClass(context, PublicActivity.class);
		this.context.startActivity(intent);
	}

	/**
	 * The course list is loaded only here, so the owner must call this, for example each time the
	 * screen returns to the foreground.
	 */
	public void onResume() {
		getclasslist();
	}
	
	
	private void getclasslist(){
		HandlerNet net = new HandlerNet(context.getString(R.string.service_url)+"/signapi?action=getclasslist&version="+sp.version+"&type=android&schoolid="+sp.hezuoer.getSchoolid(), context,"正在更新课程列表");
		net.setcomlistener(new HandlerNet.OnComPlate() {
			
			@Override
			public void complate(Object result) {
				
				
				// A null result leaves both the list and the adapter unchanged.
				if(result!=null){
					System.out.println(result.toString());
					try {
						JSONTokener jsonParser = new JSONTokener(result.toString());
						JSONObject reply = (JSONObject) jsonParser.nextValue();
						
						System.out.println(result.toString());
						int code = reply.getInt("result");
						
						// The list is cleared after the reply parses but before the code is
						// checked. Any code other than 1 therefore shows an empty list, while an
						// unparsable reply keeps the old one.
						classlist.clear();
						
						if(code==1){
							JSONArray schoolarr = reply.getJSONArray("list");
							for(int i = 0;i<schoolarr.length();i++){
								ObjClass obj = new ObjClass();
								JSONObject objjson = schoolarr.getJSONObject(i);
								// A missing or mistyped field throws into the empty catch, which
								// leaves the entries read so far in classlist without a new
								// adapter being set.
								obj.setId(objjson.getInt("id"));
								obj.setInfo(objjson.getString("info"));
								obj.setLogo(objjson.getString("logo"));
								obj.setPrice(objjson.getDouble("price"));
								obj.setSchoolid(objjson.getInt("schoolid"));
								obj.setTitle(objjson.getString("title"));
								obj.setYongjin(objjson.getDouble("yongjin"));
								classlist.add(obj);
							}
						}
						
						// A new adapter is built on every successful fetch rather than notifying
						// the existing one.
						classadapter = new MyClassAdapter(context, classlist);
						listview.setAdapter(classadapter);
						
					} catch (Exception e) {
					}
					
				}
			}
			
			
			@Override
			public void handlererror() {
				
			}
		});
		
	}
	
	
}
