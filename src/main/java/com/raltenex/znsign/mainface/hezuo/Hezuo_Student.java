/*
 * Lists the orders for the partner's school, one page per request, and lets the user open an order
 * or start a new sign-up. The constructor loads the first page, and each bottom pull loads the
 * next one, appending rows to listview. Each row's tag holds its index in orderlist. A tap stores
 * that order in the shared SourcePanel, then opens PublicActivity with kind orderinfo. The add
 * action opens PublicActivity with kind baoming through the same reused Intent.
 */
package com.raltenex.znsign.mainface.hezuo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.raltenex.library.PullToRefreshBase;
import com.raltenex.library.PullToRefreshScrollView;
import com.raltenex.library.common.HandlerNet;
import com.raltenex.znsign.PublicActivity;
import com.raltenex.znsign.R;
import com.raltenex.znsign.common.SourcePanel;
import com.raltenex.znsign.obj.ObjOrderlist;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Hezuo_Student implements View.OnClickListener {
	private Context context;
	private View v;
	/**
	 * One Intent reused by every tap; the kind extra is overwritten before each start, so the
	 * latest value wins.
	 */
	private Intent intent = new Intent();
	private SourcePanel sp;
	private LinearLayout nothing;
	private PullToRefreshScrollView scrollview;
	private LinearLayout listview;
	// 订单列表
	private ArrayList<ObjOrderlist> orderlist = new ArrayList<ObjOrderlist>();
	private int currentpage = 0;
	/**
	 * Set while a page request is pending, so repeated pulls send only one request at a time.
	 */
	private boolean isrun = false;

	public Hezuo_Student(Context _context, View _v, SourcePanel _sp) {
		context = _context;
		v = _v;
		sp = _sp;

		// 链接组件
		nothing = (LinearLayout) v.findViewById(R.id.student_none);
		listview = (LinearLayout) v.findViewById(R.id.student_listview);
		scrollview = (PullToRefreshScrollView) v
				.findViewById(R.id.student_listcompany);
		scrollview.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		scrollview
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
						if (scrollview.isHeaderShown()) {
							scrollview.onRefreshComplete();
						} else {
							handlerdate();
						}
					}
				});
		// 请求连接
		handlerdate();
	}

	/**
	 * Requests the page in currentpage, filtered by the partner's power and school id, and appends
	 * the returned orders to the list.
	 */
	private void handlerdate() {
		if (!isrun) {
			isrun = true;
			HandlerNet net = new HandlerNet(context.getString(R.string.service_url)
					+ "/signapi?action=getorderlist&version=" + sp.version
					+ "&type=android&power=" + sp.hezuoer.getPower()
					+ "&schoolid=" + sp.hezuoer.getSchoolid()
					+ "&currentpage=" + currentpage, context, "正在获取学员列表");
			net.setcomlistener(new HandlerNet.OnComPlate() {
				@Override
				public void complate(Object data) {
					// Any reply ends the pull spinner first, so a refused or unparsable reply
					// still releases the pull.
					scrollview.onRefreshComplete();
					isrun = false;
					if (data != null) {
						System.out.println(data.toString());
						try {
							// 使用JsonTokener解析json数据
							JSONTokener jsonParser = new JSONTokener(
									data.toString());
							JSONObject reply = (JSONObject) jsonParser
									.nextValue();
							System.out.println(data.toString());
							int result = reply.getInt("result");
							if (result == 1) {
								JSONArray orderjsonlist = reply
										.getJSONArray("list");
								for (int i = 0; i < orderjsonlist.length(); i++) {
									ObjOrderlist obj = new ObjOrderlist();
									JSONObject objjson = orderjsonlist
											.getJSONObject(i);
									obj.setId(objjson.getInt("id"));
									obj.setNickname(objjson
											.getString("nickname"));
									obj.setOrdernum(objjson
											.getString("ordernum"));
									obj.setStatus(objjson.getInt("status"));
									obj.setClassname(objjson
											.getString("classname"));
									obj.setAddtime(objjson.getDouble("addtime"));
									obj.setPrice(objjson.getDouble("price"));
									orderlist.add(obj);
									// Inflating through PublicActivity requires the context to be
									// that activity.
									LinearLayout list=(LinearLayout)((PublicActivity)context).getLayoutInflater().inflate(R.layout.item_student, null);
									TextView classname=(TextView)list.findViewById(R.id.is_classname);
									TextView classprice=(TextView)list.findViewById(R.id.is_classprice);
									TextView classstatus=(TextView)list.findViewById(R.id.is_status);
									classname.setText(obj.getNickname()+" "
											+ obj.getClassname());
									classprice.setText(String.valueOf(obj.getPrice())
											+ "元");
									// Status codes 0 to 7 each map to a label; any other code
									// leaves the status text as the layout set it.
									if (obj.getStatus() == 0) {
										classstatus.setText("订单状态： 已报名");
									} else if (obj.getStatus() == 1) {
										classstatus.setText("订单状态：未支付");
										classstatus.setTextColor(Color.RED);
									} else if (obj.getStatus() == 2) {
										classstatus
												.setText("订单状态：未报道");
										classstatus.setTextColor(Color.BLUE);
									}  else if (obj.getStatus() == 3) {
										classstatus
												.setText("订单状态：已报道");
									}  else if (obj.getStatus() == 4) {
										classstatus
												.setText("订单状态：退款中");
										classstatus.setTextColor(Color.RED);
									}  else if (obj.getStatus() == 5) {
										classstatus
												.setText("订单状态：退款完成");
									}  else if (obj.getStatus() == 6) {
										classstatus.setText("课程不存在");
									} else if (obj.getStatus() == 7) {
										classstatus.setText("订单状态：已关闭");
									}
									// The tag is the index of the order just added, for example 2
									// for the third order, which the click handler parses back to
									// fetch it.
									list.setTag(orderlist.size()-1);
									list.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											String str=String.valueOf(v.getTag());
											int wz=Integer.parseInt(str);
											// PublicActivity receives the order through the shared
											// SourcePanel, not through the Intent.
											sp.currentorderlist=orderlist.get(wz);
											intent.putExtra("kind", "orderinfo");
											intent.setClass(context,
													PublicActivity.class);
											context.startActivity(intent);
										}
									});
									listview.addView(list);
								}
							}
							// With no orders the scroll view is hidden and the empty panel shown,
							// so no pull is possible while the list is empty.
							if (orderlist.size() > 0) {
								nothing.setVisibility(View.GONE);
								scrollview.setVisibility(View.VISIBLE);
							} else {
								nothing.setVisibility(View.VISIBLE);
								scrollview.setVisibility(View.GONE);
							}
							// Advances only past a page that held orders, so a page that came back
							// empty or refused is asked for again by the next pull.
							if (result == 1 && reply.getJSONArray("list").length() > 0)
								currentpage++;
						} catch (Exception e) {
						}
					}
				}

				@Override
				public void handlererror() {
					scrollview.onRefreshComplete();
					isrun = false;
				}
			});
		}
	}

	/**
	 * 添加学员
	 */
	@Override
	public void onClick(View v) {
		// Does not check which view was clicked, so any view given this listener starts the
		// sign-up screen.
		intent.putExtra("kind", "baoming");
		intent.setClass(context, PublicActivity.class);
		context.startActivity(intent);
	}

}
