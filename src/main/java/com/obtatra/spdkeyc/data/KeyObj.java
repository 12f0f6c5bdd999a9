/*
 * Copies one key's JSON fields into public fields. optInt gives 0 and optString gives "" for a
 * missing key, so a partial object still builds. contact_id is read from "customer_keys_id", not
 * from a field of its own name. MainActivity sets "degree" to 0 in the JSON before building each
 * key.
 */
package com.obtatra.spdkeyc.data;

import org.json.JSONObject;

/**
 * One door key of the login reply's "infos".
 */
public class KeyObj {
	public int ID = 0;
	public int EID = 0;
	public int BuildID = 0;
	public int degree = 0;
	public String EstateName = "";
	public String BuildName = "";
	public int customer_id = 0;
	public int contact_id = 0;
	/**
	 * 剩余分享次数
	 */
	public int fenshu = 0;
	/**
	 * 1 可永久分享
	 */
	public int yongjiu = 0;

	public KeyObj(JSONObject obj) {
		ID = obj.optInt("key_id");
		EID = obj.optInt("estates_id");
		BuildID = obj.optInt("build_id");
		degree = obj.optInt("degree");
		EstateName = obj.optString("estates_name");
		BuildName = obj.optString("build_name");
		customer_id = obj.optInt("customer_id");
		contact_id = obj.optInt("customer_keys_id");
		fenshu = obj.optInt("fenshu");
		yongjiu = obj.optInt("yongjiu");
	}
}
