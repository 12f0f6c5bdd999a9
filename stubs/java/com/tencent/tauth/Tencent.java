/*
 * Stand-in for the QQ SDK (com.tencent.tauth), which no registry serves. QQ is absent, so a
 * share is answered through the listener as not done.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Tencent {

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		listener.onError(new UiError(-1, "QQ not installed"));
	}

	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		return false;
	}
}
