/*
 * Provides two UI helpers: reading the app's version name and showing a toast for a server error
 * code. error() maps each known negative code to a string resource, several codes share the same
 * text, and any other code shows the generic request-error message.
 */
package com.obtatra.spdkeyc.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.obtatra.spdkeyc.R;

public class ShowError {

	/**
	 * Returns an empty string if the package lookup fails.
	 */
	public static String getVersionName(Context context) {// 获取版本号
		String versionName = "";
		try {
			// ---get the package info---
			PackageManager pm = context.getPackageManager();
			// The package name is fixed, so the result is that package's version whatever context
			// is passed in.
			PackageInfo pi = pm.getPackageInfo("com.obtatra.spdkeyc", 0);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	//错误回复统一显示
	public static void error(Context mContext, int mError_Code) {
		// Codes that share a message, e.g. -2421 and -2422 both showing str_error_reselect, must
		// be kept in step when that text changes.
		switch (mError_Code) {
		case -1810:
			Toast.makeText(mContext, R.string.str_error_interval,
					Toast.LENGTH_SHORT).show();
			break;
		case -1811:
			Toast.makeText(mContext, R.string.str_error_norequest,
					Toast.LENGTH_SHORT).show();
			break;
			
		case -1821:
			Toast.makeText(mContext,
					R.string.str_error_Verification_code,
					Toast.LENGTH_SHORT).show();
			break;
			
		case -1822:
			Toast.makeText(mContext,
					R.string.str_error_User_not_exist,
					Toast.LENGTH_SHORT).show();
			break;
			
			
		case -2421:
			Toast.makeText(mContext, R.string.str_error_reselect,
					Toast.LENGTH_SHORT).show();
			break;
		case -2422:
			Toast.makeText(mContext, R.string.str_error_reselect,
					Toast.LENGTH_SHORT).show();
			break;
			
		// Shows the same message as -1811.
		case -3411:// 没有申请
			Toast.makeText(mContext, R.string.str_error_norequest,
					Toast.LENGTH_SHORT).show();
			break;
			
		// -3412, -3512 and -3711 all show the key-deleted message.
		case -3412:
			Toast.makeText(mContext, R.string.str_error_key_delete,
					Toast.LENGTH_SHORT).show();
			break;
			
		case -3413:
			Toast.makeText(mContext, R.string.no_key, Toast.LENGTH_SHORT).show();
			break;
			
		case -3414:
			Toast.makeText(mContext, R.string.str_error_no_share,
					Toast.LENGTH_SHORT).show();
			break;
			
			case -3415:
				Toast.makeText(mContext, R.string.str_error_share_num,
						Toast.LENGTH_SHORT).show();
				break;
		case -3416:
			Toast.makeText(mContext, R.string.str_error_no_share,
					Toast.LENGTH_SHORT).show();
			break;

		case -3417:
			Toast.makeText(mContext, R.string.str_error_already_have_key,
					Toast.LENGTH_SHORT).show();
			break;
		case -3511:
			Toast.makeText(mContext, R.string.str_error_Delete_failed, Toast.LENGTH_SHORT)
					.show();
			break;
		case -3512:
			Toast.makeText(mContext, R.string.str_error_key_delete, Toast.LENGTH_SHORT)
			.show();
			break;
		case -3711:// 无需删除
			Toast.makeText(mContext, R.string.str_error_key_delete,
					Toast.LENGTH_SHORT).show();
			break;
			
			
		// Eight codes (-4011, -4021, -5010, -60711, -60712, -60801 and others listed below) all
		// show str_error_alter_defeat.
		case -4011:
			Toast.makeText(mContext, R.string.str_error_alter_defeat,
					Toast.LENGTH_SHORT).show();
			break;
		case -4021:
			Toast.makeText(mContext, R.string.str_error_alter_defeat,
					Toast.LENGTH_SHORT).show();
			break;
			
		case -5010:
			Toast.makeText(mContext, R.string.str_error_alter_defeat,
					Toast.LENGTH_SHORT).show();
			break;
			
		case -18402:
			Toast.makeText(mContext, R.string.str_error_number,
					Toast.LENGTH_SHORT).show();
			break;

		case -60711:
			Toast.makeText(mContext, R.string.str_error_alter_defeat,
					Toast.LENGTH_SHORT).show();
			break;
		case -60712:
			Toast.makeText(mContext, R.string.str_error_alter_defeat,
					Toast.LENGTH_SHORT).show();
			break;
		case -60801:
			Toast.makeText(mContext, R.string.str_error_alter_defeat,
					Toast.LENGTH_SHORT).show();
			break;
			
		case -71002:
			Toast.makeText(mContext, R.string.str_error_ad,
					Toast.LENGTH_SHORT).show();
			break;
			
			
			
		// Any code not listed, including zero or positive values, gets the generic request-error
		// toast, so a toast always appears.
		default:
			Toast.makeText(mContext, R.string.str_error_request,
					Toast.LENGTH_SHORT).show();
			break;
		}
	}

}
