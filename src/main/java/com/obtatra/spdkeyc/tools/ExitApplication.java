/*
 * A process-wide registry of activities. Each screen registers itself with addActivity, and exit
 * finishes every registered one.
 */
package com.obtatra.spdkeyc.tools;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * Keeps the app's screens so that leaving the app finishes them all.
 */
public class ExitApplication {

	/**
	 * Created lazily under the class lock, so every caller shares one list.
	 */
	private static ExitApplication instance;
	private List<Activity> activityList = new LinkedList<Activity>();

	public static synchronized ExitApplication getInstance() {
		if (instance == null) {
			instance = new ExitApplication();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		// Duplicates are not checked, so an activity added twice is finished twice.
		activityList.add(activity);
	}

	public void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		// Clearing the list drops the finished activities so they are not held on to.
		activityList.clear();
	}
}
