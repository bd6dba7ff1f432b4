/*
 * Small stand-in for the outside customer-service chat SDK (com.zaltetro.lib.interfaces.KFAPIs),
 * which can't be had here. Only the members the app calls are present.
 */
package com.zaltetro.lib.interfaces;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * No chat is opened: each call only records who asked for what, in requests (the last 100, oldest
 * first), and writes the same line to the log (tag KFAPIs).
 */
public class KFAPIs {
	private static final String TAG = "KFAPIs";
	private static final int MAX_REQUESTS = 100;

	/**
	 * Lines such as "loginWithUserID user=12", "visitorLogin user=visitor" and
	 * "startChat user=12 workgroup=W title=T message=M".
	 */
	public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private static String currentUser = "visitor";

	public static void loginWithUserID(String userid, Context context) {
		currentUser = userid;
		record("loginWithUserID user=" + userid);
	}

	public static void visitorLogin(Context context) {
		currentUser = "visitor";
		record("visitorLogin user=visitor");
	}

	public static void startChat(Context context, String workgroupid, String title, String message,
			boolean flag, int count, String agentAvatar, String visitorAvatar,
			boolean forceAgent, boolean noAutoSend, Object extra) {
		record("startChat user=" + currentUser + " workgroup=" + workgroupid + " title=" + title
				+ " message=" + message);
	}

	private static void record(String line) {
		synchronized (requests) {
			requests.add(line);
			while (requests.size() > MAX_REQUESTS) {
				requests.remove(0);
			}
		}
		Log.i(TAG, line);
	}
}
