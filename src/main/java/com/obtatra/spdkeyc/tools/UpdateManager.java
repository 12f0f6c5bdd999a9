package com.obtatra.spdkeyc.tools;

import android.content.Context;
import android.content.pm.PackageManager;

public class UpdateManager {

	/**
	 * The installed versionCode, 0 when it can't be read.
	 */
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
}
