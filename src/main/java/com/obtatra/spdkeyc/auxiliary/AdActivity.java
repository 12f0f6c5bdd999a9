/*
 * Shows one ad's title and text. The caller's "source" extra chooses which of two JSON arrays they
 * come from. The activity finishes on the return button or back; when source is "main", it first
 * sets result code 1 so the caller can react.
 */
package com.obtatra.spdkeyc.auxiliary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.obtatra.spdkeyc.R;
import com.obtatra.spdkeyc.SysApp;

public class AdActivity extends Activity {
	
	private TextView titlestr,ad_title_str,ad_fan_str;
	private String source = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ad);
		
		titlestr = (TextView) findViewById(R.id.layout_name);
		titlestr.setText(getResources().getString(R.string.ad_details_str));
		
		ad_title_str = (TextView) findViewById(R.id.ad_title_str);
		ad_fan_str = (TextView) findViewById(R.id.ad_fan_str);
		
		Intent intent1 = getIntent();
		source = intent1.getStringExtra("source");
		// Defaults to 0, the first ad, when no id extra is given.
		int id = intent1.getIntExtra("id", 0);
		// Any source other than "list" reads from the user info's mAdJSONs. The same id indexes
		// either array, and any lookup error leaves both views with their layout text.
		if(source.equals("list")){
			try {
				ad_title_str.setText(ListAdActivity.Indjsonarray.getJSONObject(id).getString("title"));
				ad_fan_str.setText(ListAdActivity.Indjsonarray.getJSONObject(id).getString("fan"));
			} catch (Exception e) {}
		}else{
			try {
				SysApp.getMe().getUserInfo().mAdJSONs.getJSONObject(id).getString("title");
				ad_title_str.setText(SysApp.getMe().getUserInfo().mAdJSONs.getJSONObject(id).getString("title"));
				ad_fan_str.setText(SysApp.getMe().getUserInfo().mAdJSONs.getJSONObject(id).getString("fan"));
			} catch (Exception e) {}
		}
		
	}

	public void ButtonClick(View v) {
		switch (v.getId()) {
			case R.id.return_bt:
				// Matches onKeyDown: only callers that passed "main" receive result 1.
				if(source.equals("main")){
					setResult(1, new Intent());
					this.finish();
				}else{
					this.finish();
				}
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if(source.equals("main")){
				setResult(1, new Intent());
				this.finish();	
			}else{
				this.finish();
			}
		}
		return false;
	}
	
}
