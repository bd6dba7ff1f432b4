/*
 * The constructor extracts resultStatus and result with getValue. findKey matches a key only at
 * the start of the answer or right after ';', so text such as "xresult={" inside another value is
 * not mistaken for a key.
 */
package com.raltenex.znsign.common.openapi;

/**
 * Splits the payment service's answer, resultStatus={..};memo={..};result={..}, and keeps its
 * status and result. A part that is missing reads as "".
 */
public class PayResult {
	private static final String[] KEYS = { "resultStatus", "memo", "result" };
	private String resultStatus = "";
	private String result = "";

	public PayResult(String rawResult) {
		if (rawResult == null) {
			return;
		}
		resultStatus = getValue(rawResult, "resultStatus");
		result = getValue(rawResult, "result");
	}

	/**
	 * The value runs from "key={" to the "}" that closes it: the one just before ";" and the next
	 * key, or else the last "}" of the answer, so braces inside a value are kept.
	 */
	private static String getValue(String raw, String key) {
		int start = findKey(raw, key, 0);
		if (start < 0) {
			return "";
		}
		// Example: in resultStatus={a};memo={};result={b}, "resultStatus" is found at 0, and the
		// value starts at 14 (12 letters plus "={").
		start += key.length() + 2;
		int end = -1;
		for (String other : KEYS) {
			int next = findKey(raw, other, start);
			// The check next > 0 keeps next - 2 inside the string. The nearest following key
			// preceded by "};" wins; in the example that is memo at 17, so the value ends at 15
			// and reads "a".
			if (next > 0 && raw.startsWith("};", next - 2) && (end < 0 || next - 2 < end)) {
				end = next - 2;
			}
		}
		if (end < 0) {
			end = raw.lastIndexOf('}');
		}
		// With no closing brace after the start, end falls before start and the value reads as
		// empty.
		if (end < start) {
			return "";
		}
		return raw.substring(start, end);
	}

	/**
	 * Index of "key={" at the start of the answer or right after a ";", from index from on; -1
	 * when there is none.
	 */
	private static int findKey(String raw, String key, int from) {
		String mark = key + "={";
		int i = raw.indexOf(mark, from);
		while (i >= 0) {
			if (i == 0 || raw.charAt(i - 1) == ';') {
				return i;
			}
			i = raw.indexOf(mark, i + 1);
		}
		return -1;
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
