/*
 * Shows a static help screen with a titled header; the return button is its only action, and it
 * closes the activity.
 */
package com.obtatra.spdkeyc.auxiliary;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obtatra.spdkeyc.R;

public class UsinghelpActivity extends Activity {
	private TextView cardattribute, titlestr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_usinghelp);
		titlestr = (TextView) findViewById(R.id.layout_name);
		titlestr.setText(this.getResources().getString(R.string.usinghelp_string));
	}

	/**
	 * Click handler named in the layout; any other view id is ignored.
	 */
	public void ButtonClick(View v) {
		switch (v.getId()) {
		case R.id.return_bt:
			this.finish();
			break;
		}
	}
}
