/*
 * Holds the "resultStatus" and "result" entries of a raw answer map. Both stay null when the map
 * is null, and each is null when its key is missing.
 */
package com.obtatra.spdkeyc.pay;

import java.util.Map;

/**
 * The pay answer's fields.
 */
public class PayResult {
	private String resultStatus;
	private String result;

	public PayResult(Map<String, String> rawResult) {
		if (rawResult == null) {
			return;
		}
		resultStatus = rawResult.get("resultStatus");
		result = rawResult.get("result");
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
