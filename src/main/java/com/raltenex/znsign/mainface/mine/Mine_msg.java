/*
 * Shows the user's system and personal messages in two tabs backed by a local message table. The
 * constructor loads cached system messages from HandlerInfoSql, renders them and then selects tab
 * 0. Each tab switch clears the list, requests that message type for sp.player's userid, stores
 * every returned item in the table and re-renders from the table. What is displayed always comes
 * from the table rather than the reply, so stored messages of that type are shown along with new
 * ones.
 */
package com.raltenex.znsign.mainface.mine;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltenex.library.common.HandlerNet;
import com.raltenex.library.common.Utils;
import com.raltenex.znsign.PublicActivity;
import com.raltenex.znsign.R;
import com.raltenex.znsign.common.HandlerInfoSql;
import com.raltenex.znsign.common.SourcePanel;
import com.raltenex.znsign.obj.ObjMsg;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Mine_msg implements View.OnClickListener {

	private View v;
	private Context context;
	private SourcePanel sp;
	private TextView tab0,tab1;
	private LinearLayout listview;
	private HandlerInfoSql his;
	/**
	 * Rows last read from the table for one type; the list is replaced, not appended to, on every
	 * load.
	 */
	ArrayList<ObjMsg> listmsg=new ArrayList<ObjMsg>();
	
	 
	public Mine_msg(Context _context,SourcePanel _sp,View _v) {
		v=_v;
		context=_context;
		this.sp=_sp;
		// his is always null here because the object is new, so a HandlerInfoSql on sp.data_path
		// is created every time.
		if (his==null) {
			his=new HandlerInfoSql(sp.data_path);
		}
		tab0=(TextView) v.findViewById(R.id.notice_tab0);
		tab1=(TextView) v.findViewById(R.id.notice_tab1);
		listview=(LinearLayout) v.findViewById(R.id.notice_listview);
		tab0.setOnClickListener(this);
		tab1.setOnClickListener(this);
		listmsg=his.getmsg("select * from msg_table where type=?", new String[]{"system"});
		// changeface(0), called next, clears these cached rows again; they reappear only when the
		// system-message request completes and the table is re-read.
		showlistview();
		changeface(0);
	}
	
	/**
	 * 0 highlights the left tab and fetches system messages, 1 highlights the right tab and
	 * fetches person messages, and any other value only clears the list. sp.player must be
	 * non-null because its userid is read into the URL.
	 */
	private void changeface(int currentface) {
		listview.removeAllViews();
		if (currentface==0) {
			tab0.setTextColor(context.getResources().getColorStateList(R.color.color_white));
			tab1.setTextColor(context.getResources().getColorStateList(R.color.color_black33));
			tab0.setBackgroundResource(R.drawable.noticecirclenull);
			tab1.setBackgroundResource(R.drawable.noticecirclerightblack);
			initdata("system",context.getString(R.string.service_url)+"/api?action=getmsg&version="+sp.version
					+"&type=android&msgtype=system&app=sign&userid="+sp.player.getUserid());
		}else if (currentface==1) {
			tab1.setTextColor(context.getResources().getColorStateList(R.color.color_white));
			tab0.setTextColor(context.getResources().getColorStateList(R.color.color_black33));
			tab1.setBackgroundResource(R.drawable.noticecirclenull);
			tab0.setBackgroundResource(R.drawable.noticecircleleftblack);
			initdata("person",context.getString(R.string.service_url)+"/api?action=getmsg&version="+sp.version
					+"&type=android&msgtype=person&app=sign&userid="+sp.player.getUserid());
		}
	}
	
	private void showlistview() {
		listview.removeAllViews();
		for (int i = 0; i < listmsg.size(); i++) {
			ObjMsg msg=listmsg.get(i);
			// Rows are inflated through the hosting activity's inflater, so the context must be a
			// PublicActivity; each row is inflated without a parent.
			LinearLayout list=(LinearLayout) ((PublicActivity)context).getLayoutInflater().inflate(R.layout.item_notice, null);
			TextView title=(TextView) list.findViewById(R.id.itemnotice_type);
			TextView time=(TextView) list.findViewById(R.id.itemnotice_time);
			TextView info=(TextView) list.findViewById(R.id.itemnotice_info);
			title.setText(msg.getTitle());
			// addtime is held as a double and truncated to long before it is formatted as a date
			// only.
			time.setText(Utils.getDateToString((long)msg.getAddtime(), "yyyy-MM-dd"));
			info.setText(msg.getContent());
			listview.addView(list);
		}
	}
	
	
	private void initdata(final String type,String neturl) {
      HandlerNet net=new HandlerNet(neturl, context,"\u6b63\u5728\u83b7\u53d6\u4fe1\u606f");
      net.setcomlistener(new HandlerNet.OnComPlate(){
		
		@Override
		public void handlererror() {}
		
		@Override
		public void complate(Object result) {
			// An exception, such as a missing field, stops storing at that item and skips the
			// re-read, leaving the list as changeface cleared it.
			try {
				JSONTokener jsonParser = new JSONTokener(result.toString());
                JSONObject reply = (JSONObject) jsonParser.nextValue();
                int code=reply.getInt("result");
                
                // Only result 1 stores items, but the table is re-read and shown for any result,
                // so a failed reply still shows what is already stored.
                if (code==1) {
                	JSONArray alertarr=reply.getJSONArray("list");
            		for (int i = 0; i < alertarr.length(); i++) {
    					JSONObject alertobj=alertarr.getJSONObject(i);
    					ObjMsg objmsg=new ObjMsg();
    					objmsg.setId(alertobj.getInt("id"));
    					// type comes from the tab rather than the reply, so each item is filed
    					// under the tab that fetched it.
    					objmsg.setType(type);
    					objmsg.setTitle(alertobj.getString("title"));
    					objmsg.setContent(alertobj.getString("content"));
    					objmsg.setAddtime(alertobj.getDouble("addtime"));
    				    his.setmsg(objmsg);
					}
				}
                listmsg=his.getmsg("select * from msg_table where type=?", new String[]{type});
                showlistview();
			} catch (Exception e) {}
		}
		});
	}

	@Override
	public void onClick(View v) {
		if (v==tab0) {
			changeface(0);
		}else if (v==tab1) {
			changeface(1);
		}
	}

}
