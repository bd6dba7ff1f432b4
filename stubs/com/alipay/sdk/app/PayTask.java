/*
 * Small stand-in for the outside billing SDK (com.alipay.sdk.app.PayTask), which can't be had
 * here. Only the members the app calls are present.
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

/**
 * Every payment answers unpaid (resultStatus 6001, cancelled by the user) unless a test has called
 * setPaidForTest(true); then it answers paid (9000) and echoes the order string it was given,
 * followed by &success="true".
 */
public class PayTask {
	private static final String TAG = "PayTask";
	private static volatile boolean paidForTest = false;

	private Activity activity;

	public PayTask(Activity _activity) {
		activity = _activity;
	}

	/**
	 * For tests only: makes later payments answer paid (true) or unpaid (false).
	 */
	public static void setPaidForTest(boolean paid) {
		paidForTest = paid;
	}

	/**
	 * Blocks like the real payment screen would, so call it off the main thread.
	 */
	public String pay(String orderInfo, boolean isShowPayLoading) {
		String order = orderInfo == null ? "" : orderInfo;
		String answer;
		if (paidForTest) {
			answer = "resultStatus={9000};memo={};result={" + order + "&success=\"true\"}";
		} else {
			answer = "resultStatus={6001};memo={用户取消};result={}";
		}
		Log.i(TAG, "pay " + order + " -> " + answer);
		return answer;
	}
}
