/*
 * Loads the user's orders page by page from the sign-up service and shows each one as a tappable
 * row inside a pull-to-refresh scroll view. The constructor binds the views, wires pulling from
 * the bottom to handlerdate and fetches the first page at once. handlerdate builds the request
 * from sp, the status filter and currentpage, and its callback parses the reply, appends to
 * orderlist and adds rows to listview. Tapping a row puts that order in sp.currentorderlist and
 * opens PublicActivity with kind "orderinfo", while onClick opens it with kind "baoming".
 */
package com.raltenex.znsign.mainface.mine;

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

public class Mine_order implements View.OnClickListener
{
	private Context context;
	private Intent intent = new Intent();
	private View v;
	private SourcePanel sp;
	private LinearLayout nothing;
	private LinearLayout listview;
	private PullToRefreshScrollView scrollview;
	private ArrayList<ObjOrderlist> orderlist = new ArrayList<ObjOrderlist>();
	/**
	 * Status filter sent with every request; it is fixed when the panel is built.
	 */
	private int status = 0;
	/**
	 * Page index for the next request, starting at 0.
	 */
	private int currentpage = 0;
	/**
	 * True while a request is outstanding; both callbacks clear it, so a pull that arrives in the
	 * meantime does nothing.
	 */
	private boolean isrun = false;

	public Mine_order(Context _context,View _v,SourcePanel _sp,int _status)
{
	context = _context;
	v=_v;
	sp=_sp;
	status=_status;

	nothing=(LinearLayout)v.findViewById(R.id.myorder_none);
	listview=(LinearLayout)v.findViewById(R.id.myorder_listview);
    scrollview = (PullToRefreshScrollView) v.findViewById(R.id.myorder_scroll);
    // Only pulling past the end is enabled, so a refresh means loading the next page.
    scrollview.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
    scrollview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>()
    {
    	 @Override
         public void onRefresh(PullToRefreshBase<ScrollView> refreshView)
         {
            // A pull at the header does not fetch; completing at once clears the spinner.
            if (scrollview.isHeaderShown())
            {		scrollview.onRefreshComplete();
            }
            else
            {
            	handlerdate();
            }
        }
    });
    
    // The first page, currentpage 0, is requested as soon as the panel is built.
    handlerdate();
}
	private void  handlerdate()
{
	// Skips the call while isrun is set, so overlapping pulls cannot append the same page twice.
	if(!isrun)
	{
		isrun=true;
		HandlerNet net=new HandlerNet(context.getString(R.string.service_url)+
				"/signapi?action=getorderlist&version="+sp.version+"&type=android&power=2&userid="+sp.player.getUserid()+"&currentpage="+currentpage+"&status="+status,
				context,"正在获取订单列表");
		net.setcomlistener(new HandlerNet.OnComPlate()
		{
			// Success and error both stop the spinner and clear isrun first, so a later pull can
			// fetch again even when parsing throws.
			@Override
			public void complate(Object result)
			{	scrollview.onRefreshComplete();
				isrun=false;
					if(result!=null)
					{
						System.out.println(result.toString());
						try
						{
							JSONTokener jsonParser = new JSONTokener(result.toString());
							JSONObject reply = (JSONObject) jsonParser.nextValue();  
							System.out.println(result.toString());
							// Rows are only added when result is 1; any other value leaves the
							// list unchanged but still updates the empty-state views below.
							if(reply.getInt("result")==1)
							{
									JSONArray orderjsonlist = reply.getJSONArray("list");
									for(int i=0;i<orderjsonlist.length();i++)
									{
										ObjOrderlist obj=new ObjOrderlist();
										JSONObject objjson=orderjsonlist.getJSONObject(i);
										obj.setId(objjson.getInt("id"));
										obj.setNickname(objjson.getString("nickname"));
										obj.setOrdernum(objjson.getString("ordernum"));
										obj.setStatus(objjson.getInt("status"));
										obj.setClassname(objjson.getString("classname"));
										obj.setAddtime(objjson.getDouble("addtime"));
										obj.setPrice(objjson.getDouble("price"));
										// orderlist grows in step with the rows in listview, so
										// row n of the view matches entry n of the list.
										orderlist.add(obj);
										LinearLayout list = (LinearLayout) ((PublicActivity)context).getLayoutInflater().inflate(R.layout.item_student, null);
										TextView classname=(TextView)list.findViewById(R.id.is_classname);
										TextView classprice=(TextView)list.findViewById(R.id.is_classprice);
										TextView classstatus=(TextView)list.findViewById(R.id.is_status);
										classname.setText(obj.getNickname()+" "+obj.getClassname());
										classprice.setText(String.valueOf(obj.getPrice())+"元");
										// Status codes 0 to 7 each get their own label, with
										// unpaid and refund-in-progress shown in red and
										// not-yet-reported in blue; any other code keeps the
										// layout's default text.
										if(obj.getStatus()==0)
											classstatus.setText("订单状态： 已报名");
										else if(obj.getStatus()==1)
										{classstatus.setText("订单状态：未支付");classstatus.setTextColor(Color.RED);}
										else if(obj.getStatus()==2)
										{classstatus.setText("订单状态：未报道");classstatus.setTextColor(Color.BLUE);}
										else if(obj.getStatus()==3)
											classstatus.setText("订单状态：已报道");
										else if(obj.getStatus()==4)
										{classstatus.setText("订单状态：退款中");classstatus.setTextColor(Color.RED);}
										else if(obj.getStatus()==5)
											classstatus.setText("订单状态：退款完成");
										else if(obj.getStatus()==6)
											classstatus.setText("课程不存在");
										else if(obj.getStatus()==7)
											classstatus.setText("订单状态：已关闭");
										
										// The tag is this order's index in orderlist; for example,
										// the third order loaded gets tag 2 even across pages,
										// because the list is never cleared.
										list.setTag(orderlist.size()-1);
										list.setOnClickListener(new View.OnClickListener()
										{
											@Override
											public void onClick(View v)
											{
												String tag=String.valueOf(v.getTag());
												int index=Integer.parseInt(tag);
												// The chosen order reaches the next screen through
												// the shared sp, not through the Intent.
												sp.currentorderlist=orderlist.get(index);
												// The same Intent field serves this listener and
												// onClick, so "kind" is overwritten before each
												// start.
												intent.putExtra("kind", "orderinfo");
												intent.setClass(context, PublicActivity.class);
												context.startActivity(intent);
											}
										});
										listview.addView(list);
									}
							}
							// The empty-state panel shows only while no page loaded so far has
							// held an order.
							if(orderlist.size()>0)
							{
								nothing.setVisibility(View.GONE);
								scrollview.setVisibility(View.VISIBLE);
							}
							else
							{
								nothing.setVisibility(View.VISIBLE);
								scrollview.setVisibility(View.GONE);
							}
							// only a page that held orders is passed; an empty one is asked again
							if(reply.getInt("result")==1&&reply.getJSONArray("list").length()>0)currentpage++;
						}
						catch (Exception e)
						{
								
						}
					}
			}

			@Override
			public void handlererror()
			{	scrollview.onRefreshComplete();
				isrun=false;							
			}
		});
	}
}
	@Override
	public void onClick(View v)
	{
		// Opens PublicActivity in "baoming" mode for any view this listener is attached to; the v
		// argument is not checked.
		intent.putExtra("kind", "baoming");
		intent.setClass(context, PublicActivity.class);
		context.startActivity(intent);		
	}
	

}
