/*
 * Fills a picker view with a three-level province, city and district list read from area_table,
 * where each row's parentid points at its parent's id and the top level has parentid 0. Clicking a
 * row stores its name in the shared SourcePanel and loads that row's children, and clicking a
 * district finishes the PublicActivity. A GetArea location lookup shows the current province, city
 * and district in nowtxt, which can be tapped to take all three at once or to retry after a
 * failure. Nine shortcut buttons set only the city and finish.
 */
package com.raltenex.znsign.mainface;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.raltenex.znsign.PublicActivity;
import com.raltenex.znsign.R;
import com.raltenex.znsign.common.HandlerInfoSql;
import com.raltenex.znsign.common.SourcePanel;
import com.raltenex.znsign.common.openapi.GetArea;
import com.raltenex.znsign.obj.AreaObj;

import java.util.ArrayList;

public class AreaList implements View.OnClickListener {
	private Context context;
	private SourcePanel sp;
	private View v;

	private GetArea getarea;
	private LinearLayout mCityLit;
	private AreaObj provinceobj, cityobj, areaobj;
	private TextView nowtxt,selarea;
	private BDLocation getlocation;
	private TextView btn0,btn1,btn2,btn3,btn4,btn5,btn6,btn7,btn8;
	private HandlerInfoSql his = null;

	/**
	 * The context must be a PublicActivity, since rows are inflated with its layout inflater and
	 * picks finish it.
	 */
	public AreaList(Context _context, SourcePanel _sp, View _v) {
		context = _context;
		sp = _sp;
		v = _v;
		getarea = new GetArea(context);
		if (his == null) {
			his = new HandlerInfoSql(sp.data_path);
		}
		
		mCityLit = (LinearLayout) v.findViewById(R.id.area_list);
		nowtxt = (TextView) v.findViewById(R.id.area_now);
		selarea = (TextView) v.findViewById(R.id.area_level);
		btn0 = (TextView) v.findViewById(R.id.area_btn0);
		btn1 = (TextView) v.findViewById(R.id.area_btn1);
		btn2 = (TextView) v.findViewById(R.id.area_btn2);
		btn3 = (TextView) v.findViewById(R.id.area_btn3);
		btn4 = (TextView) v.findViewById(R.id.area_btn4);
		btn5 = (TextView) v.findViewById(R.id.area_btn5);
		btn6 = (TextView) v.findViewById(R.id.area_btn6);
		btn7 = (TextView) v.findViewById(R.id.area_btn7);
		btn8 = (TextView) v.findViewById(R.id.area_btn8);
		
		nowtxt.setOnClickListener(this);
		btn0.setOnClickListener(this);
		btn1.setOnClickListener(this);
		btn2.setOnClickListener(this);
		btn3.setOnClickListener(this);
		btn4.setOnClickListener(this);
		btn5.setOnClickListener(this);
		btn6.setOnClickListener(this);
		btn7.setOnClickListener(this);
		btn8.setOnClickListener(this);


		// parentid 0 selects the top-level rows, shown with kind province.
		showlist("province", his.getarea("select * from area_table where parentid=?", new String[] { "0" }));
		handlerarea();
	}

	/**
	 * Registers the location callbacks; onClick calls it again to retry when nowtxt shows the
	 * failure text set in onerror.
	 */
	private void handlerarea() {

		getarea.setOnGetArea(new GetArea.OnGetArea() {

			@Override
			public void oncomple(BDLocation location) {
				// Kept so a later tap on nowtxt can copy all three levels into SourcePanel.
				getlocation=location;//保存百度位置信息
				nowtxt.setText(location.getProvince() + " " + location.getCity() + " "+ location.getDistrict());
			}
			
			@Override
			public void onerror(int error) {
				nowtxt.setText("定位失败");
				// Clears the shared city when the lookup fails.
				sp.selcity="";
			}

		});
	}

	/**
	 * Rebuilds the list from scratch each time; kind tells each row's click which level it belongs
	 * to and so which children to load next, and null entries get no row.
	 */
	private void showlist(final String kind, ArrayList<AreaObj> selitemarr) {
		mCityLit.removeAllViews();

		for (int i = 0; i < selitemarr.size(); i++) {
			final AreaObj selobj = selitemarr.get(i);
			if (selobj != null) {
				final LinearLayout list = (LinearLayout) ((PublicActivity) context).getLayoutInflater().inflate(R.layout.item_sel, null);
				final TextView itemtxt = (TextView) list.findViewById(R.id.item_sel_txt);
				itemtxt.setText(selobj.getNamestr());

				list.setTag(i);
				list.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (kind.equals("province")) {
							provinceobj = selobj;
							sp.selprovince = provinceobj.getNamestr();
							selarea.setText(provinceobj.getNamestr());
							// Example: a province row with id 5 reloads the list with the rows
							// whose parentid is 5, as kind city.
							showlist("city", his.getarea("select * from area_table where parentid=?", new String[] { String.valueOf(provinceobj.getId()) }));
						} else if (kind.equals("city")) {
							cityobj = selobj;
							sp.selcity = cityobj.getNamestr();
							showlist("area", his.getarea("select * from area_table where parentid=?", new String[] { String.valueOf(cityobj.getId()) }));
						} else if (kind.equals("area")) {
							// A district is the last level, so picking one finishes the page
							// instead of loading children.
							areaobj = selobj;
							sp.selarea = areaobj.getNamestr();
							((PublicActivity) context).finish();		
						}
					}

				});

				mCityLit.addView(list);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if(v==nowtxt){
			if(nowtxt.getText().toString().equals("定位失败")){//如果定位失败
				handlerarea();
			}else if(!nowtxt.getText().toString().equals("正在定位")){
				sp.selprovince = getlocation.getProvince();
				sp.selcity = getlocation.getCity();
				sp.selarea = getlocation.getDistrict();
				((PublicActivity) context).finish();		
			}
		}else if(v==btn0||v==btn1||v==btn2||v==btn3||v==btn4||v==btn5||v==btn6||v==btn7||v==btn8){
			TextView selbtn=(TextView) v;
			// Shortcut buttons set only the city, as the button text with a fixed suffix appended;
			// province and district keep their earlier values.
			sp.selcity=selbtn.getText().toString()+"市";
			((PublicActivity) context).finish();		
			
		}
	}

}
