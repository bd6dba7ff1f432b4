/*
 * Fills the ad area with a gallery of Guanggao images and a row of indicator dots, one dot per ad.
 * Gallery positions are taken modulo the ad count, so any selected or tapped position maps onto an
 * ad. A selection moves the highlight from the dot at preSelImgIndex to the new one. A tap opens
 * the ad's link either through an outside view intent or inside PublicActivity.
 */
package com.raltenex.znsign.mainface;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.raltenex.library.module.MyGallery;
import com.raltenex.znsign.PublicActivity;
import com.raltenex.znsign.R;
import com.raltenex.znsign.adapter.ImageAdapter;
import com.raltenex.znsign.common.HandlerInfoSql;
import com.raltenex.znsign.common.SourcePanel;
import com.raltenex.znsign.obj.Guanggao;

import java.util.ArrayList;

/**
 * 
 * 首页广告
 * 
 */
public class HomeBanner {
	private Context context;
	private LinearLayout pointcontainer;
	private SourcePanel sp;
	private MyGallery gallery;
	private View v;

	private Intent intent;
	// 当前选中
	private int preSelImgIndex = 0;
	private ArrayList<Guanggao> listImage = new ArrayList<Guanggao>();
	// 缓存类
	private HandlerInfoSql his;

	public HomeBanner(Context _context, SourcePanel _sp, View _v,
			ArrayList<Guanggao> _listImage) {
		context = _context;
		sp = _sp;
		v = _v;
		// Making the view visible here shows the ad area as soon as a banner is built.
		v.setVisibility(View.VISIBLE);
		// The HandlerInfoSql built on sp.data_path is handed to ImageAdapter along with the ads.
		his = new HandlerInfoSql(sp.data_path);

		listImage = _listImage;
		pointcontainer = (LinearLayout) v.findViewById(R.id.fpcontainer);
		// The dots are built before the gallery is set up, so each tag from "gg0" to "gg" plus the
		// last index exists when the selection listener looks it up.
		InitFocusIndicatorContainer();
		gallery = (MyGallery) v.findViewById(R.id.banner_gallery);
		gallery.setAdapter(new ImageAdapter(context, listImage, his));
		gallery.setFocusable(true);
		gallery.setSpacing(-1);
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						// With 3 ads, position 7 maps to ad 1. isout 0 opens the link through
						// ACTION_VIEW, and 1 passes it to PublicActivity as a "webfile" page
						// through sp.webfilestr. Any other value does nothing.
						Guanggao gg = listImage.get(position % listImage.size());
						if (gg.getType() == 0) {
							intent = new Intent(
									"android.intent.action.VIEW");
							intent.setData(Uri.parse(gg
									.getLink()));
							context.startActivity(intent);

						} else if (gg.getType() == 1) {
							sp.webfilestr = gg.getLink();
							Intent intent = new Intent();
							intent.putExtra("kind", "webfile");
							intent.setClass(context,
									PublicActivity.class);
							context.startActivity(intent);
						}
					}
				});

		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int selnum, long arg3) {
				// preSelImgIndex starts at 0, so the first selection resets dot 0 before it lights
				// the new dot.
				int seclect = selnum % listImage.size();
				ImageView preSelImg = (ImageView) pointcontainer
						.findViewWithTag("gg"
								+ String.valueOf(preSelImgIndex));
				preSelImg.setImageDrawable(context.getResources().getDrawable(
						R.drawable.ic_focus));

				ImageView curSelImg = (ImageView) pointcontainer
						.findViewWithTag("gg" + String.valueOf(seclect));

				curSelImg
						.setImageDrawable(context.getResources().getDrawable(
								R.drawable.ic_focus_select));

				preSelImgIndex = seclect;
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	private void InitFocusIndicatorContainer() {
		pointcontainer.removeAllViews();
		for (int i = 0; i < listImage.size(); i++) {
			ImageView point = new ImageView(context);
			point.setTag("gg" + String.valueOf(i));
			point.setScaleType(ImageView.ScaleType.FIT_XY);
			// Each dot is 24 by 24 pixels with 5-pixel padding, and all dots start with the
			// unselected ic_focus image.
			point.setLayoutParams(new LinearLayout.LayoutParams(24, 24));
			point.setPadding(5, 5, 5, 5);
			point.setImageDrawable(context.getResources().getDrawable(
					R.drawable.ic_focus));
			pointcontainer.addView(point);
		}
	}
}
