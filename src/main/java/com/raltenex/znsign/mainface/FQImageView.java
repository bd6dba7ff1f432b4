/*
 * Shows sp.piclistarr as swipeable pages with a "page/total" counter. A bitmap already on an entry
 * is shown at once. Otherwise an FQReceiveThread downloads it and posts it to the handler, which
 * shows it and keeps it on the entry so later visits reuse it.
 */
package com.raltenex.znsign.mainface;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltenex.library.common.FQReceiveThread;
import com.raltenex.library.module.ScrollLayout;
import com.raltenex.znsign.R;
import com.raltenex.znsign.common.SourcePanel;
import com.raltenex.znsign.obj.ObjImg;

import java.util.ArrayList;

public class FQImageView {
	private Context context;
	private SourcePanel sp;
	private ScrollLayout scrollview;
	private TextView numtxt;
	/**
	 * Holds each page's image view at the same position as its entry in sp.piclistarr, so a
	 * download's index picks the right view.
	 */
	private ArrayList<ImageView> imgarr=new ArrayList<ImageView>();
	public FQImageView(Context _context,View v,SourcePanel _sp,int index){
		context=_context;
		sp=_sp;
		numtxt=(TextView)v.findViewById(R.id.imagenum);
		scrollview=(ScrollLayout)v.findViewById(R.id.image_scrollview);
		for (int i = 0; i < sp.piclistarr.size(); i++) {
			View itemview = View.inflate(context,R.layout.imgitem, null);
			ImageView img=(ImageView)itemview.findViewById(R.id.imgitem_img);
			imgarr.add(img);
			ObjImg obj=sp.piclistarr.get(i);
			if(obj.getImgbt()!=null){
				img.setImageBitmap(obj.getImgbt());
			}else{
				new FQReceiveThread(obj.getNeturl(),i,handler).start();
			}
			scrollview.addView(itemview);
		}
		
		// The counter is one-based: opening at index 2 of 5 shows "3/5". mDefaultScreen makes that
		// page the first one shown.
		numtxt.setText((index + 1) + "/" + sp.piclistarr.size());
		scrollview.mDefaultScreen = index;
		scrollview.SetOnViewChangeListener(new ScrollLayout.OnViewChangeListener() {
			@Override
			public void OnViewChange(int viewIndex) {
				View selview = scrollview
						.getChildAt(viewIndex);
				numtxt.setText((viewIndex + 1) + "/" + sp.piclistarr.size());
				ImageView img = (ImageView) selview
						.findViewById(R.id.imgitem_img);
				// Each visit starts the download again while the entry still has no bitmap.
				if(sp.piclistarr.size()>viewIndex){
					ObjImg obj=sp.piclistarr.get(viewIndex);
					if (obj.getImgbt()==null) {// 没有照片
						new FQReceiveThread(sp.piclistarr.get(viewIndex).getNeturl(),viewIndex,handler).start();
					} else {
						img.setImageBitmap(obj.getImgbt());
					}
				}
				
			}
		});
	}
	/**
	 * Field initializers run before the constructor body, so this handler already exists when the
	 * constructor starts downloads. Only a message whose what is 1 and whose obj is a non-null
	 * bitmap is used, and arg1 gives the page index.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				int index = msg.arg1;
				Bitmap bitmap = (Bitmap) msg.obj;
				if (bitmap != null) {
					if (imgarr.size() > index
							&& imgarr.get(index) != null) {
						imgarr.get(index).setImageBitmap(bitmap);
						sp.piclistarr.get(index).setImgbt(bitmap);
					}
				}
			}
		}
	};
}
