/*
 * Edits the user's phone number. The field is prefilled from the cached user info, and the confirm
 * button sends the new number to the server; once the reply reports result 1, it stores the number
 * locally and closes the activity. It reuses the address screen's view ids for its text field and
 * confirm button.
 */
package com.raltenex.znsign.mainface.mine;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.raltenex.library.common.HandlerNet;
import com.raltenex.znsign.PublicActivity;
import com.raltenex.znsign.R;
import com.raltenex.znsign.common.SourcePanel;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.json.JSONTokener;

public class SetPhone implements View.OnClickListener {

	private Context context;
	private EditText infotxt;
	private Button surebtn;
	private SourcePanel sp;

	public SetPhone(Context _context, View v, SourcePanel _sp) {
		context = _context;
		sp = _sp;
		infotxt = (EditText) v.findViewById(R.id.address_info);
		surebtn = (Button) v.findViewById(R.id.address_surebtn);
		surebtn.setOnClickListener(this);
		if (sp.player.getUserinfo() != null) {
			infotxt.setText(sp.player.getUserinfo().getPhone());
		}
	}

	@Override
	public void onClick(View v) {
		if (v == surebtn) {
			String phone = infotxt.getText().toString();
			// An empty number is rejected with a dialog, and no request is made.
			if (phone.equals("")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("提示");
				builder.setMessage("电话不能为空").setPositiveButton("确定", null)
						.show();
			} else {
				// keep user input from adding query parameters
				String encodedphone = phone;
				// If UTF-8 encoding fails, the number is sent exactly as typed.
				try {
					encodedphone = URLEncoder.encode(phone, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				HandlerNet net = new HandlerNet(context
						.getString(R.string.service_url)
						+ "/api?action=editphone&version="
						+ sp.version
						+ "&type=android&phone="
						+ encodedphone + "&userid=" + sp.player.getUserid(), context,
						"正在保存数据");
				net.setcomlistener(new HandlerNet.OnComPlate() {

					@Override
					public void complate(Object result) {
						if (result != null) {
							System.out.println(result.toString());
							try {
								JSONTokener jsonParser = new JSONTokener(result
										.toString());
								JSONObject reply = (JSONObject) jsonParser
										.nextValue();
								System.out.println(result.toString());
								// Any result other than 1 keeps the old phone in the cached info
								// and leaves the screen open.
								if (reply.getInt("result") == 1) {
									// The number is read again from the field here instead of
									// using the value captured when the button was clicked.
									sp.player.getUserinfo().setPhone(
											infotxt.getText().toString());
									Toast.makeText(context, "保存成功",
											Toast.LENGTH_SHORT).show();
									((PublicActivity) context).finish();
								} else {
									Toast.makeText(context, "保存失败，请重试",
											Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e) {
								// A malformed reply, or a JSON value that is not an object, ends
								// up here and only shows a toast.
								Toast.makeText(context, "错误",
										Toast.LENGTH_SHORT).show();
							}
						}
					}

					@Override
					public void handlererror() {

					}
				});
			}

		}

	}
}
