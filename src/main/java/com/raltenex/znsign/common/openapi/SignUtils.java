/*
 * Scans for key=" at the start of a field and returns the quoted text up to the next quote, with
 * no unescaping.
 */
package com.raltenex.znsign.common.openapi;

/**
 * Reads values out of a payment order string such as partner="1"&out_trade_no="2"&sign="x".
 */
public class SignUtils {

	/**
	 * Returns the text between the quotes of key="..." in result, or "" when result is null or
	 * holds no such key. The key must start the string or follow "&", so "sign" does not match
	 * sign_type="RSA".
	 */
	public static String gatValue(String result, String key) {
		if (result == null || key == null || key.length() == 0) {
			return "";
		}
		String mark = key + "=\"";
		int i = result.indexOf(mark);
		while (i >= 0) {
			if (i == 0 || result.charAt(i - 1) == '&') {
				int start = i + mark.length();
				int end = result.indexOf('"', start);
				// An opening quote with no closing quote yields an empty value, not the rest of
				// the string.
				if (end < 0) {
					return "";
				}
				return result.substring(start, end);
			}
			i = result.indexOf(mark, i + 1);
		}
		return "";
	}
}
