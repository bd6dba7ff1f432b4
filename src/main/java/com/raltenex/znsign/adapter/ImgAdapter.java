/*
 * Shows the photos in SourcePanel.piclistarr as square cells followed by one add cell. It reads
 * the shared list on every call, so changes made elsewhere appear on the next refresh. A cell
 * whose ObjImg has no bitmap shows a placeholder and starts an FQReceiveThread for the entry's
 * network URL. That thread's handler stores the returned bitmap on the list entry and refreshes
 * the adapter, after which the cell shows the stored bitmap.
 */
package com.raltenex.znsign.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.raltenex.library.common.FQReceiveThread;
import com.raltenex.library.common.Utils;
import com.raltenex.znsign.R;
import com.raltenex.znsign.common.SourcePanel;
import com.raltenex.znsign.obj.ObjImg;

public class ImgAdapter extends BaseAdapter{

	private Context context;
	private SourcePanel sp;
	private int width;
	public ImgAdapter(Context _context,SourcePanel _sp,int _width){
		this.context = _context;
		// The cell side is a third of the width after taking 40 off, with integer division. For
		// example, 700 gives (700 - 40) / 3 = 220.
		this.width = (_width - 40)/3;
		this.sp = _sp;
	}
	
	public int getCount() {
		// One more than the photo count, for the add cell at index size.
		return sp.piclistarr.size()+1;
	}

	public boolean isEnabled(int position){
		return true;
	}
	
	public Object getItem(int position) {
		return sp.piclistarr.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup arg2) {
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.item_img,null);
		}
		ImageView itempic = (ImageView) convertView.findViewById(R.id.itemimg_img);
 		LinearLayout.LayoutParams ps = (LinearLayout.LayoutParams) itempic.getLayoutParams();
 		ps.height = width;
 		ps.width = width;
 		// Both sides get the same value, so every cell is square.
 		itempic.setLayoutParams(ps);
 		// the last cell is the "add" button
 		if(position == sp.piclistarr.size()){
 			itempic.setImageBitmap(Utils.toRectPic(Utils.getbitmapfromdraw(context,R.drawable.add)));
 		}else{
 			itempic.setImageBitmap(Utils.toRectPic(Utils.getbitmapfromdraw(context,R.drawable.none_pic)));
 			ObjImg obj = sp.piclistarr.get(position);
 			if(obj.getImgbt() == null){
 				// The handler is created per call and captures position. When the message arrives,
 				// it writes to whatever entry is at that index. Only what 1 with a non-null bitmap
 				// changes anything.
 				FQReceiveThread rt = new FQReceiveThread(obj.getNeturl(),position,new Handler(){
 					public void handleMessage(Message msg) {
 						switch (msg.what) {
 						case 1:
 							Bitmap b = (Bitmap) msg.obj;
 							if(b!=null){
 								sp.piclistarr.get(position).setImgbt(b);
 								notifyDataSetChanged();
 							}
 							break;
 						default:
 							break;
 						}
 					}
 				});
 				rt.start();
 				
 			}else{
 				itempic.setImageBitmap(Utils.toRectPic(sp.piclistarr.get(position).getImgbt()));
 			}
 		}
 		return convertView;
	}


}
