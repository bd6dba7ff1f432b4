/*
 * Public string constants holding the SMS application id and secret key, readable from any class.
 */
package com.raltenex.znsign.module;

public class ApiUtils {
    public static final String sms_APP_ID = "YOUR_SMS_APP_ID";
    public static final String sms_secret_key = "YOUR_SMS_SECRET_KEY";
}
