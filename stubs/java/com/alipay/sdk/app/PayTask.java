/*
 * Stand-in for the Alipay SDK's PayTask. A registry serves that SDK, but billing is not rebuilt
 * here: every payment is answered unpaid ("6001", cancelled by the user).
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

	public PayTask(Activity activity) {
	}

	public Map<String, String> payV2(String orderInfo, boolean showLoading) {
		Map<String, String> result = new HashMap<String, String>();
		result.put("resultStatus", "6001");
		result.put("result", "");
		result.put("memo", "支付未完成");
		return result;
	}
}
