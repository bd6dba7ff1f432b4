/*
 * Stores the context, shared SourcePanel and type string given at construction, and reads nothing
 * from the passed view.
 */
package com.raltenex.znsign.mainface;

import android.content.Context;
import android.view.View;

import com.raltenex.znsign.common.SourcePanel;

/**
 * 
 * 
 * 共用类
 *
 */
public class FQListView {
	private Context context;
	private SourcePanel sp;
	private String type="";
	public FQListView(final Context _context, View v, final SourcePanel _sp,String _type){
		context=_context;
		sp=_sp;
		type=_type;
	}
}
