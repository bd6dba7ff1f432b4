/*
 * Lists ObjClass entries as rows with title, price and commission, followed by one extra add row
 * at the end. Every getView call inflates a fresh layout and ignores convertView, so no row
 * carries content from an earlier one. setListItem swaps the backing list, and the caller
 * refreshes afterwards.
 */
package com.raltenex.znsign.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raltenex.znsign.R;
import com.raltenex.znsign.obj.ObjClass;

import java.util.ArrayList;

public class MyClassAdapter extends BaseAdapter {
	private ArrayList<ObjClass> classlist = new ArrayList<ObjClass>();
	private Context context;
	public MyClassAdapter(Context _context,ArrayList<ObjClass> _classlist){
		context = _context;
		classlist = _classlist;
	}
	
	public void setListItem(ArrayList<ObjClass> _listItems) {
		classlist = _listItems;
	}
	
	public int getCount() {
		// The extra item is the add row, placed at index classlist.size().
		return classlist.size()+1;
	}

	public boolean isEnabled(int position){
		return true;
	}
	public Object getItem(int position) {
		return classlist.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// the last row is the "add" item
		if(position==classlist.size()){
			// The add row uses its own layout and binds no data.
			view = LayoutInflater.from(context).inflate(R.layout.item_add,null);
		}else{
			view = LayoutInflater.from(context).inflate(R.layout.item_class,null);
			ObjClass obj = classlist.get(position);
			TextView classname = (TextView) view.findViewById(R.id.classname);
			TextView classprice = (TextView) view.findViewById(R.id.classprice);
			TextView yongjin = (TextView) view.findViewById(R.id.ic_yongjin);
			yongjin.setVisibility(View.VISIBLE);
			classname.setText(obj.getTitle());
			// The commission is shown with its label text before it and the currency unit after
			// it. The price is shown with the unit only.
			yongjin.setText("佣金：" + String.valueOf(obj.getYongjin()) + "元");
			classprice.setText(String.valueOf(obj.getPrice())+"元");
		}
		return view;
	}

}
