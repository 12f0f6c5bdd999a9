package com.obtatra.spdkeyc;

import android.app.Application;

import com.obtatra.spdkeyc.data.AppConfig;
import com.obtatra.spdkeyc.data.KeyObj;
import com.obtatra.spdkeyc.data.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: holds the signed-in user, the stored config and the user's keys for every
 * screen through getMe().
 */
public class SysApp extends Application {

	private static SysApp me;
	private UserInfo mUser = new UserInfo();
	private AppConfig mConfig;
	private List<KeyObj> mKeyObjs = new ArrayList<KeyObj>();

	@Override
	public void onCreate() {
		super.onCreate();
		me = this;
		mConfig = new AppConfig(this);
	}

	public static SysApp getMe() {
		return me;
	}

	public UserInfo getUserInfo() {
		return mUser;
	}

	public AppConfig getConfig() {
		return mConfig;
	}

	public List<KeyObj> getKeyObjs() {
		return mKeyObjs;
	}

	public void KeyObjempty() {
		mKeyObjs.clear();
	}
}
