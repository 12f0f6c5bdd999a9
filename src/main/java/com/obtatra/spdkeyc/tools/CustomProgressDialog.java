/*
 * A progress dialog laid out from dialog_progress, with a settable message line.
 */
package com.obtatra.spdkeyc.tools;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.obtatra.spdkeyc.R;

public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context) {
		super(context);
		setContentView(R.layout.dialog_progress);
		// A touch outside does not close it. The dialog stays cancelable by default, so the back
		// key still can.
		setCanceledOnTouchOutside(false);
	}

	public static CustomProgressDialog createDialog(Context context) {
		return new CustomProgressDialog(context);
	}

	/**
	 * Works only because the constructor has already set the layout; otherwise findViewById would
	 * return null.
	 */
	public void setMessage(String strMessage) {
		((TextView) findViewById(R.id.progress_message)).setText(strMessage);
	}
}
