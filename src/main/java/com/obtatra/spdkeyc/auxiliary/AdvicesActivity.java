/*
 * Shows the details of one notice picked in AdvicesListActivity and closes on the return button.
 */
package com.obtatra.spdkeyc.auxiliary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obtatra.spdkeyc.R;
import com.obtatra.spdkeyc.SysApp;

public class AdvicesActivity extends Activity {
	
	private TextView titlestr;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advices);
		
		titlestr = (TextView) findViewById(R.id.layout_name);
		titlestr.setText(getResources().getString(R.string.advices_string));
		
		Intent intent1 = getIntent();
		// position counts in the list's newest-first order, so it is mapped back onto the stored
		// array below.
		int position = intent1.getIntExtra("position", 0);
		
		TextView advices_tile = (TextView) findViewById(R.id.advices_tile);
		TextView advices_details = (TextView) findViewById(R.id.advices_details);
		TextView source_view = (TextView) findViewById(R.id.source_view);
		TextView source_time = (TextView) findViewById(R.id.source_time);
		
		try {
			// Reads mInformJSONs as last set by AdvicesListActivity.
			int leng = SysApp.getMe().getUserInfo().mInformJSONs.length();
			// Example: with 5 stored notices, position 0 reads index 5-1-0 = 4, the last stored
			// item, which the list shows at the top. Any failure leaves the remaining views
			// unchanged.
			advices_tile.setText(SysApp.getMe().getUserInfo().mInformJSONs.getJSONObject(leng-1-position).getString("name"));
			advices_details.setText(SysApp.getMe().getUserInfo().mInformJSONs.getJSONObject(leng-1-position).getString("fan"));
			source_view.setText(SysApp.getMe().getUserInfo().mInformJSONs.getJSONObject(leng-1-position).getString("estates_name"));
			source_time.setText(SysApp.getMe().getUserInfo().mInformJSONs.getJSONObject(leng-1-position).getString("time"));
		} catch (Exception e) {}
		
	}

	public void ButtonClick(View v) {
		switch (v.getId()) {
			case R.id.return_bt:
				this.finish();
			break;
		}
	}
}
