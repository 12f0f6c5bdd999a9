/*
 * Collects a free-text opinion, sends it with the user's UID, shows a confirmation and closes.
 * Submitting disables the button, shows a progress dialog and posts Submit_opinions to mHandler.
 * The reply also comes back to mHandler. For every message, mHandler first dismisses the dialog
 * and re-enables the button, then acts on the code. On a positive result it shows the success
 * panel, and quitActivety finishes the activity 2000 ms later.
 */
package com.obtatra.spdkeyc.auxiliary;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatra.spdkeyc.R;
import com.obtatra.spdkeyc.SysApp;
import com.obtatra.spdkeyc.tools.CustomProgressDialog;
import com.obtatra.spdkeyc.tools.JsonGet;
import com.obtatra.spdkeyc.tools.NetInterface;
import com.obtatra.spdkeyc.tools.ShowError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

//建议反馈

public class FeedbackActivity extends Activity {
	private NetInterface mNetObj;
	private TextView titlestr,cardattribute;
	private Button Submitbutton;
	private EditText add_content;
	private LinearLayout Submit_win_interface;
	/**
	 * Created once in onCreate and reused for every submit.
	 */
	private CustomProgressDialog progressDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		
		mNetObj = new NetInterface(mHandler);
		titlestr = (TextView) findViewById(R.id.layout_name);
		titlestr.setText(getResources().getString(R.string.feedback_string));
		
		TextView version_number = (TextView) findViewById(R.id.version_number);
		// Fills the version_number format string with the app's version name.
		version_number.setText(String.format(getResources().getString(R.string.version_number), ShowError.getVersionName(this)));
		
		add_content = (EditText) findViewById(R.id.add_content);
		Submitbutton = (Button) findViewById(R.id.Submitbutton);
		Submit_win_interface = (LinearLayout) findViewById(R.id.Submit_win_interface);
		progressDialog = CustomProgressDialog.createDialog(this);    
	}

	public void ButtonClick(View v) {
		switch (v.getId()) {
			case R.id.return_bt:
				this.finish();
			break;
			case R.id.Submitbutton:
				// Only an exactly empty string is refused; text made only of spaces is sent.
				if(!add_content.getText().toString().equals("")){
					Submitbutton.setEnabled(false);
					progressDialog.setMessage(getResources().getString(R.string.str_submit_data));
					progressDialog.show();
					// Submit_opinions is posted to mHandler; Common then sends request 401 on its
					// own thread.
					mHandler.post(Submit_opinions);
				}else{
					Toast.makeText(this, R.string.fb_submit_string, Toast.LENGTH_SHORT).show();
				}
			break;
		}
	}
	
	Handler mHandler = new Handler() {
		// Runs for every message code, so any kind of reply makes the button usable again.
		public void handleMessage(Message msg) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			Submitbutton.setEnabled(true);
			try{
				int result;
				switch (msg.what){
					
					case NetInterface.Net_Submit_opinions:
						result = JsonGet.getInt((JSONObject)msg.obj,"result");
						if(result > 0){
							Submit_win_interface.setVisibility(View.VISIBLE);
							// The button was re-enabled above, so it can still be pressed during
							// this 2000 ms wait.
							mHandler.postDelayed(quitActivety, 2000);
						}else{
							ShowError.error(FeedbackActivity.this, result);
						}
						break;
						
					// Only failures are reported for this code; a positive result does nothing.
					case NetInterface.Net_Indent_GetList:
						result = JsonGet.getInt((JSONObject)msg.obj,"result");
						if(result <= 0){
							ShowError.error(FeedbackActivity.this, result);
						}
						break;
						
					case NetInterface.Net_Exception_Error:
						Toast.makeText(FeedbackActivity.this, R.string.str_error_network, Toast.LENGTH_SHORT).show();
						break;
					case NetInterface.Net_Submit_Data_Error:
						Toast.makeText(FeedbackActivity.this, R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
						break;
					case NetInterface.Net_IO_Error:
						Toast.makeText(FeedbackActivity.this, R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
						break;
					case NetInterface.Net_URL_Error:
						Toast.makeText(FeedbackActivity.this, R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
						break;
				}
			}catch(NumberFormatException e){
				// Reached if reading result throws NumberFormatException. The dialog and button
				// were already reset above.
				e.printStackTrace();
				Toast.makeText(FeedbackActivity.this, R.string.str_error_data_format, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	Runnable quitActivety = new Runnable() {
		public void run() {
			FeedbackActivity.this.finish();
		}
	};
	
	Runnable Submit_opinions = new Runnable() {
		// Runs on mHandler's thread, the main thread the activity was built on. It reads the text
		// when it runs, not when the button was clicked.
		public void run() {
			Map<String,String> datas=new HashMap<String,String>();
			datas.put("user_table_id", String.valueOf(SysApp.getMe().getUserInfo().UID));
			datas.put("opinion", add_content.getText().toString());
			mNetObj.Common(NetInterface.Net_Submit_opinions, datas);
		}
	};
	
}
