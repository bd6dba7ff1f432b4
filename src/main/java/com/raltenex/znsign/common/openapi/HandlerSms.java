/*
 * Sends and checks SMS verification codes through SMSSDK for a phone number with the fixed country
 * code 86, and turns the SDK's results into toasts and page changes. The constructor starts the
 * SDK and registers a listener that packs each callback's event, result and data into a Message
 * for the handler field, so results are handled on that handler's thread. checkcode stores the
 * number and type that the handler passes on once a submitted code succeeds. The context must be a
 * PublicActivity, since it is cast to one both at setup and when results arrive.
 */
package com.raltenex.znsign.common.openapi;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.raltenex.znsign.PublicActivity;
import com.raltenex.znsign.common.SourcePanel;

public class HandlerSms {

	private Context context;
	private SourcePanel sp;
	private Intent intent = new Intent();
	private String phonenum;
	private String type;

	/**
	 * The handler field is already built when this runs, because field initializers run before the
	 * constructor body, so the listener can post to it.
	 */
	public HandlerSms(Context _context, SourcePanel _sp) {
		context = _context;
		sp = _sp;
		SMSSDK.initSDK(context, "YOUR_SMSSDK_APP_KEY", "YOUR_SMSSDK_APP_SECRET");
		EventHandler eh = new EventHandler() {

			@Override
			public void afterEvent(int event, int result, Object data) {

				Message msg = new Message();
				msg.arg1 = event;
				msg.arg2 = result;
				msg.obj = data;
				HandlerSms.this.handler.sendMessage(msg);
			}
		};
		SMSSDK.registerEventHandler(eh);
		// The SDK keeps every handler it is given, and each holds its page: this one is released
		// when its page is destroyed, so a page that is gone (left, or rebuilt on rotation) hears
		// no more events.
		((Activity) context).getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityDestroyed(Activity activity) {
				if (activity == context) {
					SMSSDK.unregisterEventHandler(eh);
					activity.getApplication().unregisterActivityLifecycleCallbacks(this);
				}
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

			@Override
			public void onActivityStarted(Activity activity) {}

			@Override
			public void onActivityResumed(Activity activity) {}

			@Override
			public void onActivityPaused(Activity activity) {}

			@Override
			public void onActivityStopped(Activity activity) {}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
		});
	}

	public void sendcode(String phonenum) {
		SMSSDK.getVerificationCode("86", phonenum);
	}

	/**
	 * Remembers the number and type only for the success path of event 3; a later call overwrites
	 * them.
	 */
	public void checkcode(String _phonenum, String code, String _type) {
		this.phonenum = _phonenum;
		this.type = _type;

		SMSSDK.submitVerificationCode("86", _phonenum, code);
	}

	/**
	 * A Handler built with no Looper argument binds to the Looper of the thread creating this
	 * object, and handleMessage runs there.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			if (((PublicActivity) context).isFinishing()) return; // the SDK tells every registered page, also one left but not yet destroyed

			int event = msg.arg1;
			int result = msg.arg2;
			Object data = msg.obj;
			Log.e("event", "event=" + event);

			// result -1: completed; event 3: code submitted, 2: code sent, 1: country list
			if (result == -1) {

				if (event == 3) {
					Toast.makeText(context, "提交验证码成功", Toast.LENGTH_SHORT).show();
					System.out.println("提交验证码成功");
					// The same Intent field is reused on each success; putExtra replaces earlier
					// values under the same keys.
					intent.putExtra("kind", "setpw");
					intent.putExtra("type", type);
					intent.putExtra("phonenum", phonenum);
					intent.setClass(context, PublicActivity.class);
					((PublicActivity) context).finish();
					// The current page is finished and a fresh PublicActivity opened with kind
					// setpw, carrying the type and number stored by checkcode.
					context.startActivity(intent);
				} else if (event == 2) {
					Toast.makeText(context, "验证码已经发送", Toast.LENGTH_SHORT).show();
					System.out.println("验证码已经发送");

				} else if (event == 1) {

					Toast.makeText(context, "获取国家列表成功", Toast.LENGTH_SHORT).show();
					System.out.println(data.toString());

				}
			} else {
				((Throwable) data).printStackTrace();
				System.out.println();
				// On any result other than -1 the data is taken as a Throwable, and the toast
				// picks its text by whether the failed event was a code submission (3) or anything
				// else.
				Toast.makeText(context, event == 3 ? "验证码错误" : "获取验证码失败", Toast.LENGTH_SHORT).show();

			}

		}
	};

}
