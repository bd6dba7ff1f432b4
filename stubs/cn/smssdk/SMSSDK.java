/*
 * Small stand-in for the outside SMS verification SDK (cn.smssdk), which can't be had here. Only
 * the members the app calls are present.
 */
package cn.smssdk;

import android.content.Context;
import android.util.Log;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Makes a random 4-digit code for each phone and "delivers" it by writing "SMS to <phone>: <code>"
 * to the log (tag SMSSDK) and to standard output. A submitted code is checked against the last one
 * sent to that phone and is used up when it matches. Every registered handler hears each result,
 * on a background thread.
 */
public class SMSSDK {
	private static final String TAG = "SMSSDK";
	private static final int EVENT_GET_VERIFICATION_CODE = 2;
	private static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;
	private static final int RESULT_COMPLETE = -1;
	private static final int RESULT_ERROR = 0;

	private static final List<EventHandler> handlers = new CopyOnWriteArrayList<EventHandler>();
	private static final Map<String, String> codes = new ConcurrentHashMap<String, String>();
	private static final SecureRandom random = new SecureRandom();

	public static void initSDK(Context context, String appkey, String appsecret) {
		Log.i(TAG, "initSDK appkey=" + appkey);
	}

	public static void registerEventHandler(EventHandler handler) {
		if (handler != null && !handlers.contains(handler)) {
			handlers.add(handler);
		}
	}

	public static void unregisterEventHandler(EventHandler handler) {
		handlers.remove(handler);
	}

	public static void getVerificationCode(String country, String phone) {
		if (phone == null || !phone.matches("[0-9]{5,15}")) {
			post(EVENT_GET_VERIFICATION_CODE, RESULT_ERROR, new IllegalArgumentException("invalid phone number: " + phone));
			return;
		}
		String code = String.format("%04d", random.nextInt(10000));
		codes.put(key(country, phone), code);
		String sms = "SMS to " + phone + ": " + code;
		Log.i(TAG, sms);
		System.out.println(sms);
		post(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, Boolean.FALSE);
	}

	public static void submitVerificationCode(String country, String phone, String code) {
		String k = key(country, phone);
		String sent = codes.get(k);
		if (sent == null) {
			post(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_ERROR, new IllegalStateException("no code was sent to " + phone));
		} else if (!sent.equals(code == null ? "" : code.trim())) {
			post(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_ERROR, new IllegalArgumentException("wrong verification code for " + phone));
		} else {
			codes.remove(k);
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("country", country);
			data.put("phone", phone);
			Log.i(TAG, "code accepted for " + phone);
			post(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_COMPLETE, data);
		}
	}

	private static String key(String country, String phone) {
		return country + "|" + phone;
	}

	private static void post(final int event, final int result, final Object data) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (EventHandler h : handlers) {
					try {
						h.afterEvent(event, result, data);
					} catch (RuntimeException e) {
						Log.w(TAG, "event handler failed", e);
					}
				}
			}
		}, "SMSSDK").start();
	}
}
