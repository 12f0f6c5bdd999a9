package com.obtatra.spdkeyc.tools;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ComUtils {

	public static boolean StrIsEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * Turns each \\uXXXX escape into its character and leaves the rest as it is.
	 */
	public static String unicodeToString(String str) {
		Matcher matcher = Pattern.compile("\\\\u([0-9a-fA-F]{4})").matcher(str);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			matcher.appendReplacement(sb, String.valueOf((char) Integer.parseInt(matcher.group(1), 16)));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}
}
