/*
 * Feeds a Gallery with banner images from a list of Guanggao entries, showing an endless strip by
 * reporting Integer.MAX_VALUE items and wrapping each position onto the list with a modulo. When
 * an entry has no stored image bytes, getView shows a placeholder and starts a ReceiveThread to
 * fetch the bitmap from the service URL plus the entry's image path. The thread posts the bitmap
 * to the handler, which runs on the thread that created the adapter, turns it into PNG bytes,
 * stores them on the entry, saves the entry through HandlerInfoSql and refreshes the views. Later
 * views for that entry decode the stored bytes directly.
 */
package com.raltenex.znsign.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.raltenex.library.common.Utils;
import com.raltenex.znsign.R;
import com.raltenex.znsign.common.HandlerInfoSql;
import com.raltenex.znsign.obj.Guanggao;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class ImageAdapter extends BaseAdapter {
	
	private Context _context;
	private ArrayList<Guanggao> imgList = new ArrayList<Guanggao>();
	private Guanggao gg;
	private HandlerInfoSql his;
	/**
	 * Message what 1 carries a downloaded bitmap in obj and the list index in arg1. The getImg
	 * null check skips an entry whose bytes are already set, for example when two threads fetched
	 * the same banner.
	 */
	public Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
				case 1:
					int index = msg.arg1;
					if(imgList.get(index).getImg() == null){
						Bitmap bmp = (Bitmap) msg.obj;
						if(bmp!=null){
							// cache the downloaded banner as PNG bytes and persist it
							ByteArrayOutputStream baos = new ByteArrayOutputStream();  
							// PNG is lossless, so the quality argument 60 does not change the
							// output.
							bmp.compress(Bitmap.CompressFormat.PNG, 60, baos);
							byte[] b = baos.toByteArray(); 
							imgList.get(index).setImg(b);
							his.setbanner(imgList.get(index));
							notifyDataSetChanged();
						}
					}
					break;
				default:
			}
		}
	};
	public ImageAdapter(Context context, ArrayList<Guanggao> _imgList,HandlerInfoSql _his){
		_context = context;
		imgList = _imgList;
		his = _his;
	}
	
	public int getCount() {
		// A huge count lets the gallery keep scrolling in either direction; getView wraps
		// positions back onto the real list.
		return Integer.MAX_VALUE;
	}

	
	/**
	 * Only the reference is swapped; the caller must trigger a refresh for the views to change.
	 */
	public void setList(ArrayList<Guanggao> _imgList){
		imgList = _imgList;
	}
	public Object getItem(int position) {
		return position;
	}

	
	public long getItemId(int position) {
		return position;
	}
	
	private static class ViewHolder{
		ImageView imageView;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) { 
			 ViewHolder viewHolder = new ViewHolder();
			 ImageView imageView = new ImageView(_context);
			 convertView = imageView;
		     imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		     imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
		     viewHolder.imageView = imageView;
			 // with no banners the view stays empty; the gallery takes no null view
			 if(imgList.size()==0)return convertView;
			 // For example, with 3 banners, position 7 maps to 7 % 3 = 1.
			 int currentindex = position % imgList.size();
			 gg = imgList.get(currentindex);
			 if(gg.getImg()==null){
				 imageView.setBackgroundResource(R.drawable.banner);
				 // Each new view for an entry without bytes starts its own thread, so several
				 // downloads can run for the same index before the handler stores the first
				 // result.
				 ReceiveThread rt = new ReceiveThread(_context.getString(R.string.service_url)+"/"+gg.getimgurl(),currentindex);
				 rt.start();
			 }else{
				 Bitmap sceneicon = BitmapFactory.decodeByteArray(gg.getImg(), 0, gg.getImg().length);
				 imageView.setImageBitmap(sceneicon);
			 }
		}else {
			// A recycled view is returned as it is and keeps the image it was first given.
			ViewHolder viewHolder = (ViewHolder) convertView.getTag();
		}
		return convertView;
	}

	private class ReceiveThread extends Thread{
		String url = "";
		int index = 0;
		ReceiveThread(String _url,int _index){
			url = _url;
			index = _index;
		}
		public void run(){
			// Runs off the main thread. A null bitmap is still sent, and the handler ignores it.
			Bitmap bitmap = Utils.getBitMap(url);
			Message msg = new Message();
			msg.what = 1;
			msg.arg1 = index;
			msg.obj = bitmap;
			handler.sendMessage(msg);
		}
	}
}
