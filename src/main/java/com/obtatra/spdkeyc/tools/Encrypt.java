/*
 * Two unrelated helpers. One builds a lower-case hex MD5 of text; the other returns a new
 * JSONArray of the given objects sorted by a numeric key, largest first.
 */
package com.obtatra.spdkeyc.tools;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Encrypt {

	/**
	 * MD5 of the UTF-8 text as 32 lower-case hex digits.
	 */
	public static String getMD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// The & 0xff mask makes each byte unsigned, and %02x pads it to two digits. For
				// example, byte -1 gives "ff" and byte 10 gives "0a".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// Any exception, including the NullPointerException from a null str, gives "" instead
			// of a digest.
			return "";
		}
	}

	/**
	 * The array's objects ordered by the number under key, highest first.
	 */
	public static JSONArray sortJsonArrayByDate(JSONArray array, final String key) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.optJSONObject(i));
		}
		Collections.sort(list, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				// The arguments are swapped so the order is descending. optLong gives 0 for a
				// missing or non-numeric value, so values 5, 9 and a missing one sort as 9, 5,
				// missing.
				return Long.compare(b.optLong(key), a.optLong(key));
			}
		});
		return new JSONArray(list);
	}
}
