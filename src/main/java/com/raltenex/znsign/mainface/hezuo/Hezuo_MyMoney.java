/*
 * Shows a partner's settlement account and lets them apply to settle it. The constructor asks the
 * server for the account totals, and a successful reply chains into a reload of the settlement
 * history from page 0. Pulling up from the bottom fetches the next history page. The settle button
 * posts a settlement request, and a successful one refreshes the totals, which again reloads the
 * history. All requests go through handlerdate, which sends one at a time and switches on a kind
 * string to decide how to handle the JSON reply.
 */
package com.raltenex.znsign.mainface.hezuo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.raltenex.library.PullToRefreshBase;
import com.raltenex.library.PullToRefreshScrollView;
import com.raltenex.library.common.HandlerNet;
import com.raltenex.library.common.Utils;
import com.raltenex.znsign.PublicActivity;
import com.raltenex.znsign.R;
import com.raltenex.znsign.common.SourcePanel;
import com.raltenex.znsign.obj.ObjMoney;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Hezuo_MyMoney implements View.OnClickListener {
	private Context context;
	private View v;
	private Intent intent = new Intent();
	private SourcePanel sp;
	private TextView unjiesuantxt, jiesuantxt, jiesuanedtxt, nothing;
	private TextView jiesuanbtn;
	private PullToRefreshScrollView scrollview;
	private LinearLayout listview;
	// 结算记录
	private ArrayList<ObjMoney> oldmoneylist = new ArrayList<ObjMoney>();
	/**
	 * Page number sent with the next history request; reset to 0 on each totals reload and
	 * advanced after each page the server accepts.
	 */
	private int currentpage = 0;
	/**
	 * True while a request is in flight; handlerdate drops any call made while it is set.
	 */
	private boolean isrun = false;

	public Hezuo_MyMoney(Context _context, View _v, SourcePanel _sp) {
		context = _context;
		v = _v;
		sp = _sp;
		// 链接组件
		nothing = (TextView) v.findViewById(R.id.hz_mmnorecord);
		unjiesuantxt = (TextView) v.findViewById(R.id.hz_unjiesuan);
		jiesuantxt = (TextView)v.findViewById(R.id.hz_jiesuan);
		jiesuanedtxt = (TextView) v.findViewById(R.id.hz_jiesuaned);
		jiesuanbtn = (TextView) v.findViewById(R.id.hz_jiesuanbtn);
		jiesuanbtn.setOnClickListener(this);
		listview = (LinearLayout) v.findViewById(R.id.hz_mmoldlistview);
		scrollview = (PullToRefreshScrollView) v
				.findViewById(R.id.hz_mmscrollview);
		// Only the bottom pull is enabled, so a pull here means loading more history.
		scrollview.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		scrollview
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
						// A header pull only needs its spinner closed; it never loads data.
						if (scrollview.isHeaderShown()) {
							scrollview.onRefreshComplete();
						} else {
							// 获取历史结算记录
							handlerdate(
									"getmymoneylist",
									context.getString(R.string.service_url)
											+ "/signapi?action=getjiesuanlist&version="
											+ sp.version
											+ "&type=android&userid="
											+ sp.player.getUserid() + "&schoolid="
											+ sp.hezuoer.getSchoolid() + "&currentpage="
											+ currentpage, "正在获取历史记录");
						}
					}
				});
		// 请求连接
		handlerdate("getmymoney",
				context.getString(R.string.service_url)
				+ "/signapi?action=getmymoney&version=" + sp.version
				+ "&type=android&userid=" + sp.player.getUserid()
				+ "&schoolid=" + sp.hezuoer.getSchoolid(), "正在获取我的账户信息");
	}

	/**
	 * Sends one request tagged by kind (getmymoney, getmymoneylist or handlerjiesuan) and parses
	 * its reply as a JSON object with an integer result code. A call made while another request is
	 * pending is ignored, not queued.
	 */
	private void handlerdate(final String kind, String url, String notice) {
		if (!isrun) {
			isrun = true;
			HandlerNet net = new HandlerNet(url, context, notice);
			net.setcomlistener(new HandlerNet.OnComPlate() {
				@Override
				public void complate(Object data) {
					// Must be cleared before the chained handlerdate calls below, or those calls
					// would see isrun set and be dropped.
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
								if (kind.equals("getmymoney")) {
									// 获取我的账户信息
									double unjiesuan = reply.getDouble("unjiesuan");
									double jiesuan = reply.getDouble("jiesuan");
									double jiesuaned = reply.getDouble("oldnum");
									unjiesuantxt.setText(String.valueOf(unjiesuan)+"元");
									jiesuantxt.setText(String.valueOf(jiesuan)+"元");
									// Amounts over 10000 are shown in units of ten thousand, for
									// example 25000 becomes 2.5万元.
									if (jiesuaned > 10000) {
										jiesuanedtxt.setText(String.valueOf(jiesuaned/10000)+"万元");
									} else {
										jiesuanedtxt.setText(String.valueOf(jiesuaned)+"元");
									}
									// 接着获取历史结算列表
									currentpage = 0;
									oldmoneylist.clear();
									listview.removeAllViews();
									handlerdate("getmymoneylist",
											context.getString(R.string.service_url)
													+ "/signapi?action=getjiesuanlist&version="
													+ sp.version
													+ "&type=android&userid="
													+ sp.player.getUserid() + "&schoolid="
													+ sp.hezuoer.getSchoolid() + "&currentpage="
													+ currentpage, "正在获取历史记录");
								} else if (kind.equals("getmymoneylist")) {
									// 历史结算列表
									scrollview.onRefreshComplete();
									JSONArray jsonarr = reply
											.getJSONArray("list");
									for (int i = 0; i < jsonarr.length(); i++) {
										JSONObject jsonobj = jsonarr
												.getJSONObject(i);
										ObjMoney obj=new ObjMoney();
										obj.setId(jsonobj.getInt("id"));
										obj.setMoney(jsonobj.getDouble("money"));
										obj.setAddtime(jsonobj.getDouble("addtime"));
										obj.setEndtime(jsonobj.getDouble("endtime"));
										obj.setStatus(jsonobj.getInt("status"));
										oldmoneylist.add(obj);
										// 插入到信息
										LinearLayout list=(LinearLayout) ((PublicActivity)context).getLayoutInflater().inflate(R.layout.item_oldmoney, null);
										TextView timetxt=(TextView)list.findViewById(R.id.io_time);
										timetxt.setText(Utils.getDateToString((long)obj.getAddtime(), "yyyy年MM月dd日  HH:mm:ss"));
										TextView numtxt=(TextView)list.findViewById(R.id.io_money);
										numtxt.setText(String.valueOf(obj.getMoney()));
										TextView statustxt = (TextView) list.findViewById(R.id.io_status);
										// Status 0 is shown in red and status 2 in orange; status
										// 1 keeps the layout's default color.
										if (obj.getStatus() == 0) {
											statustxt.setText("结算中");
											statustxt.setTextColor(Color.RED);
										} else if (obj.getStatus() == 1) {
											statustxt.setText("已转账");
										} else if (obj.getStatus() == 2) {
											statustxt.setText("可结算");
											statustxt.setTextColor(Color.rgb(255, 132, 0));
										}

										listview.addView(list);
									}
									if(oldmoneylist.size()>0){
										nothing.setVisibility(View.GONE);
									}else{
										nothing.setVisibility(View.VISIBLE);
									}
									// Advances after any page with result 1, even one whose list
									// came back empty.
									currentpage++;
								} else if (kind.equals("handlerjiesuan")) {
									// 提交结算
									Toast.makeText(context,
											"申请结算成功", Toast.LENGTH_SHORT)
											.show();
									// Reloading the totals also reloads the history from page 0
									// through the getmymoney branch.
									handlerdate(
											"getmymoney",
											context.getString(R.string.service_url)
											+ "/signapi?action=getmymoney&version="
											+ sp.version
											+ "&type=android&userid="
											+ sp.player.getUserid()
											+ "&schoolid="
											+ sp.hezuoer.getSchoolid(), "正在刷新我的账户信息");

								}

							} else if (result == 0) {
								// Result 0 on a history request ends the pull and refreshes the
								// empty-state text without adding rows.
								if (kind.equals("getmymoneylist")) {
									scrollview.onRefreshComplete();
									if(oldmoneylist.size()>0){
										nothing.setVisibility(View.GONE);
									}else{
										nothing.setVisibility(View.VISIBLE);
									}
								}else if (kind.equals("handlerjiesuan")) {
									Toast.makeText(context,
											"申请结算失败,请重试", Toast.LENGTH_SHORT)
											.show();
								}
							} else if (result == 2) {
								// Result codes 2 to 4 each show a dialog whatever the request kind
								// was.
								AlertDialog.Builder builder = new AlertDialog.Builder(
										context);
								builder.setTitle("提示");
								builder.setMessage("部分订单可能申请结算失败,请您刷新本页面核对,如有问题请联系客服")
										.setPositiveButton("确定", null).show();
							} else if (result == 3) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										context);
								builder.setTitle("提示");
								builder.setMessage("没有可结算资金")
										.setPositiveButton("确定", null).show();
							}else if (result == 4) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										context);
								builder.setTitle("提示");
								builder.setMessage("余额低于100，暂不予结算")
										.setPositiveButton("确定", null).show();
							}
						} catch (Exception e) {
						}
					}
				}

				@Override
				public void handlererror() {
					// a failed request (HandlerNet hands no null reply to complate) ends the pull too
					scrollview.onRefreshComplete();
					isrun = false;
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		// Compares against the settle button, since the same listener object serves the class.
		if (v == jiesuanbtn) {
			// 提交结算
			handlerdate(
					"handlerjiesuan",
					context.getString(R.string.service_url)
					+ "/signapi?action=handlerjiesuan&version="
					+ sp.version
					+ "&type=android&userid="
					+ sp.player.getUserid()
					+ "&schoolid="
					+ sp.hezuoer.getSchoolid(), "正在提交结算申请");
		}
	}

}
