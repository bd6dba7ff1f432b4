/*
 * Lets the user choose a province, city and district and enter a street address, then saves them
 * to the server and to the cached user info. The constructor fills the label and text field from
 * sp.player's stored info and starts a location lookup; if it succeeds, it fills province, city
 * and area automatically. Tapping the area button walks a three-step picker that showlist builds
 * from area_table rows in the local HandlerInfoSql database, each step querying the children of
 * the last pick through parentid. The confirm button checks that a district and an address are
 * present, sends them URL-encoded, and on result 1 copies them into the user info and closes the
 * activity.
 */
package com.raltenex.znsign.mainface.mine;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.raltenex.library.common.HandlerNet;
import com.raltenex.znsign.PublicActivity;
import com.raltenex.znsign.R;
import com.raltenex.znsign.common.HandlerInfoSql;
import com.raltenex.znsign.common.SourcePanel;
import com.raltenex.znsign.common.openapi.GetArea;
import com.raltenex.znsign.obj.AreaObj;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;
import org.json.JSONTokener;

public class SetAddress implements View.OnClickListener {

	private Context context;
	private AlertDialog ad;
	private TextView arealabel;
	private LinearLayout areabtn;
	private EditText infotxt;
	private Button surebtn;
	private SourcePanel sp;
	private HandlerInfoSql his;
	private String province = "";
	private String city = "";
	/**
	 * Stays empty until a district is located or picked, even when the label shows stored values,
	 * so saving before that asks the user to choose a region.
	 */
	private String area = "";
	private LinearLayout adlistview;
	/**
	 * Parent row id for the next area_table query; 0 selects the top-level rows, which the picker
	 * treats as provinces.
	 */
	private int parentid = 0;

	public SetAddress(Context _context, View v, SourcePanel _sp) {
		context = _context;
		sp = _sp;
		if (his == null) {
			his = new HandlerInfoSql(sp.data_path);
		}
		arealabel = (TextView) v.findViewById(R.id.setaddress_arealabel);
		areabtn = (LinearLayout) v.findViewById(R.id.setaddress_areabtn);
		infotxt = (EditText) v.findViewById(R.id.address_info);
		surebtn = (Button) v.findViewById(R.id.address_surebtn);
		surebtn.setOnClickListener(this);

		areabtn.setOnClickListener(this);
		// Only the label and text field are prefilled; the province, city and area fields used
		// when saving are left unchanged.
		if (sp.player.getUserinfo() != null) {
			arealabel.setText(sp.player.getUserinfo().getProvince() + " "
					+ sp.player.getUserinfo().getCity() + " "
					+ sp.player.getUserinfo().getArea());
			infotxt.setText(sp.player.getUserinfo().getAddress());
		}
		GetArea getarea = new GetArea(_context);

		getarea.setOnGetArea(new GetArea.OnGetArea() {

			@Override
			public void oncomple(BDLocation location) {
				// A successful location fix replaces the stored label and also satisfies the
				// district check on save.
				province = location.getProvince();
				city = location.getCity();
				area = location.getDistrict();
				arealabel.setText(province + " " + city + " " + area);
				// Also stores the located city in sp.selcity.
				sp.selcity = location.getCity();
			}

			// Location failures are ignored; the user can still pick a region by hand.
			@Override
			public void onerror(int errortype) {

			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v == areabtn) {

			// Starts the picker at the level parentid points to, which is 0 after construction or
			// after a finished district pick.
			showlist("请选择省份", his.getarea(
					"select * from area_table where parentid=?",
					new String[] { String.valueOf(parentid) }));
		} else if (v == surebtn) {
			// The district is checked before the address, so an unset district is reported first.
			if (area.equals("")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("提示");
				builder.setMessage("请选择行政区域").setPositiveButton("确定", null)
						.show();
			} else {
				String address = infotxt.getText().toString();
				if (address.equals("")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							context);
					builder.setTitle("提示");
					builder.setMessage("地址不能为空").setPositiveButton("确定", null)
							.show();
				} else {

					try {
						// Every user value is URL-encoded as UTF-8, so spaces, Chinese text or '&'
						// cannot break the query string.
						HandlerNet net = new HandlerNet(context
								.getString(R.string.service_url)
								+ "/api?action=editaddress&version="
								+ sp.version
								+ "&type=android&province="
								+ URLEncoder.encode(province, "utf-8")
								+ "&city="
								+ URLEncoder.encode(city, "utf-8")
								+ "&area="
								+ URLEncoder.encode(area, "utf-8")
								+ "&address="
								+ URLEncoder.encode(address, "utf-8")
								+ "&userid=" + sp.player.getUserid(), context,
								"正在获取数据");
						net.setcomlistener(new HandlerNet.OnComPlate() {

							@Override
							public void complate(Object result) {
								if (result != null) {
									System.out.println(result.toString());
									try {
										JSONTokener jsonParser = new JSONTokener(
												result.toString());
										JSONObject reply = (JSONObject) jsonParser
												.nextValue();
										System.out.println(result.toString());
										// The cached user info is updated only after the server
										// reports success, keeping it in step with the saved
										// record.
										if (reply.getInt("result") == 1) {
											sp.player.getUserinfo().setProvince(
													province);
											sp.player.getUserinfo().setCity(
													city);
											sp.player.getUserinfo().setArea(area);
											sp.player.getUserinfo().setAddress(
													infotxt.getText()
															.toString());
											Toast.makeText(context, "保存成功",
													Toast.LENGTH_SHORT).show();
											((PublicActivity) context)
													.finish();
										} else {
											Toast.makeText(context, "保存失败，请重试",
													Toast.LENGTH_SHORT).show();
										}
									} catch (Exception e) {
										Toast.makeText(context, "错误",
												Toast.LENGTH_SHORT).show();
									}
								}
							}

							@Override
							public void handlererror() {

							}
						});

					} catch (UnsupportedEncodingException e) {
						// When encoding fails, no request is sent.
						e.printStackTrace();
					}
				}
			}
		}

	}

	/**
	 * Builds and shows one picker level; the title string also tells the row handlers which level
	 * they are choosing.
	 */
	private void showlist(final String title, ArrayList<AreaObj> selitemarr) {
		// Does nothing while a dialog is held, which is why each row handler dismisses ad and sets
		// it to null before opening the next level.
		if (ad == null) {
			View vp = View.inflate(context, R.layout.picker_listview, null);
			adlistview = (LinearLayout) vp.findViewById(R.id.picker_listview);

			for (int i = 0; i < selitemarr.size(); i++) {
				final AreaObj selobj = selitemarr.get(i);
				if (selobj != null) {
					LinearLayout list = (LinearLayout) ((PublicActivity) context)
							.getLayoutInflater().inflate(R.layout.item_sel,
									null);
					TextView itemtxt = (TextView) list
							.findViewById(R.id.item_sel_txt);
					itemtxt.setText(selobj.getNamestr());
					// The tag is the row's position in selitemarr; a skipped null entry still uses
					// up its index.
					list.setTag(i);
					list.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// A province pick stores the name, makes its id the parent for the
							// city query and opens the city list.
							if (title.equals("请选择省份")) {
								province = selobj.getNamestr();
								parentid = selobj.getId();
								ad.dismiss();
								ad = null;
								showlist("请选择城市", his.getarea(
										"select * from area_table where parentid=?",
										new String[] { String
												.valueOf(parentid) }));
							} else if (title.equals("请选择城市")) {
								city = selobj.getNamestr();
								parentid = selobj.getId();
								ad.dismiss();
								ad = null;
								showlist("请选择区县", his.getarea(
										"select * from area_table where parentid=?",
										new String[] { String
												.valueOf(parentid) }));
							} else if (title.equals("请选择区县")) {
								// A district pick ends the chain: the label is updated and
								// parentid goes back to 0, so the next tap starts again from
								// provinces.
								area = selobj.getNamestr();
								parentid = selobj.getId();
								ad.dismiss();
								ad = null;
								parentid = 0;
								arealabel.setText(province + " " + city + " "
										+ area);

							}
						}
					});
					adlistview.addView(list);
				}
			}
			ad = new AlertDialog.Builder(context).setTitle(title).setView(vp)
					.show();
			// Back presses and outside touches do not close the picker; it is dismissed only from
			// a row tap.
			ad.setCancelable(false);
		}
	}
}
