/*
 * Checks whether text is a mobile phone number of the form the pattern below accepts.
 */
package com.obtatra.spdkeyc.tools;

public class Validate {

	/**
	 * 11 位大陆手机号：1 开头，第二位 3-9。
	 */
	public static boolean isMobileNO(String mobiles) {
		// matches needs the whole string to fit: "13800000002" passes, but "12800000000" and a
		// 12-digit number fail.
		return mobiles != null && mobiles.matches("1[3-9]\\d{9}");
	}
}
