/*
 * Holds the SMS app ID and secret key as shared public string constants.
 */
package com.raltenex.znsign.common.openapi;

public class ApiUtils {
	public final static String sms_APP_ID = "YOUR_SMS_APP_ID";
	public final static String sms_secret_key = "YOUR_SMS_SECRET_KEY";
	
}
