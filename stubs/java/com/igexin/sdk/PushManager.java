/*
 * Stand-in for the Getui push SDK's PushManager, which no registry serves. The push service is
 * not rebuilt: its messages reach PushDemoReceiver as broadcasts of ACTION.
 */
package com.igexin.sdk;

import android.content.Context;

public class PushManager {
	public static final String ACTION = "com.igexin.sdk.action.PUSH";
	private static final PushManager INSTANCE = new PushManager();

	public static PushManager getInstance() {
		return INSTANCE;
	}

	/** The receipt of a message: taken when it names a task and a message. */
	public boolean sendFeedbackMessage(Context context, String taskid, String messageid, int actionid) {
		return taskid != null && messageid != null;
	}

	/** 0: the tags are taken. */
	public int setTag(Context context, Tag[] tags, String sn) {
		return 0;
	}
}
