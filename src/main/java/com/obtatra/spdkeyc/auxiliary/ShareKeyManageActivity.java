/*
 * Lets the user rename or delete one shared key entry, picked from ShareKeysActivity.keys_list by
 * the index passed as the "ID" extra. onCreate reads that entry and fills the title, name label,
 * edit box and phone field. ButtonClick switches the name into edit mode, checks a new name, or
 * asks for deletion. Both requests go through a NetInterface built with mHandler, and their
 * replies arrive there. On success the shared static list is changed in place (rename) or replaced
 * by a copy without the entry (delete), result code 1 is set and the page closes so the list page
 * can redraw.
 */
package com.obtatra.spdkeyc.auxiliary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatra.spdkeyc.R;
import com.obtatra.spdkeyc.SysApp;
import com.obtatra.spdkeyc.tools.ExitApplication;
import com.obtatra.spdkeyc.tools.JsonGet;
import com.obtatra.spdkeyc.tools.NetInterface;
import com.obtatra.spdkeyc.tools.ShowError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareKeyManageActivity extends Activity {

	private Context context;
	private TextView nameText, PhoneeditText;
	private EditText nameEdit;
	private NetInterface mNetObj;
	/**
	 * Index into the list page's static keys_list; both reply handlers rely on it still pointing
	 * at the same entry when the reply arrives.
	 */
	private int Type = 0;// 分享钥匙在列表中的位置
	/**
	 * Entry read in onCreate; the typed name is compared with its name, and it supplies
	 * customer_keys_id for both requests.
	 */
	private JSONObject keyjson;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sharekeymanage);
		ExitApplication.getInstance().addActivity(this);
		TextView layout_name = (TextView) findViewById(R.id.layout_name);
		nameText = (TextView) findViewById(R.id.nameText);
		PhoneeditText = (TextView) findViewById(R.id.PhoneeditText);
		nameEdit = (EditText) findViewById(R.id.nameEdit);
		context = this.getApplicationContext();
		mNetObj = new NetInterface(mHandler);
		// Falls back to 0 when the extra is missing, so the first entry is used.
		Type = getIntent().getIntExtra("ID", 0);
		try {
			// If the index is out of range there is no key to manage, and the page closes.
			keyjson = ShareKeysActivity.keys_list.getJSONObject(Type);
			layout_name.setText(keyjson.getString("getkey_pan"));
			nameText.setText(keyjson.getString("getkey_pan"));
			nameEdit.setText(keyjson.getString("getkey_pan"));
			PhoneeditText.setText(keyjson.getString("phone"));
		} catch (JSONException e1) {
			e1.printStackTrace();
			finish();
		}

	}

	public void ButtonClick(View v) {
		switch (v.getId()) {
		case R.id.Submitbutton:
			try {
				// A blank name, or one equal to the current name, only shows a hint and sends
				// nothing; e.g. current "Home" and typed "Home" gives the hint.
				if (nameEdit.getText().toString()
						.equals("")
						|| nameEdit
								.getText()
								.toString()
								.equals(keyjson
										.getString("getkey_pan"))) {
					Toast.makeText(ShareKeyManageActivity.this,
							R.string.alter_hint, Toast.LENGTH_SHORT).show();
				} else {
					// post queues the request on this activity's handler to run after the click
					// returns; the edit box is made unfocusable so the name cannot change while
					// the reply is pending.
					mHandler.post(Alterkeyname);
					nameEdit.setFocusable(false);
				}

			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case R.id.return_bt:
			finish();
			break;
		case R.id.modification:
			// Swaps the label for the edit box and puts the cursor after the last character, e.g.
			// text "Home" gives selection 4.
			nameText.setVisibility(View.GONE);
			nameEdit.setVisibility(View.VISIBLE);
			nameEdit.setFocusable(true);
			nameEdit.setFocusableInTouchMode(true);
			nameEdit.requestFocus();
			nameEdit.setSelection(nameEdit.getText().toString()
					.length());
			break;
		case R.id.Deletebutton:
			// One click sends the delete request; there is no confirmation step.
			mHandler.post(DeleteKey);
			break;

		}
	}


	/**
	 * Rename request 371; its reply is handled under case Net_Client_AlterPhone in mHandler.
	 */
	Runnable Alterkeyname = new Runnable() {
		@Override
		public void run() {
			Map<String, String> datas = new HashMap<String, String>();
			datas.put("user_table_id", String.valueOf(SysApp.getMe()
					.getUserInfo().UID));
			try {
				// JSONObject.get throws if the field is absent, in which case the request is still
				// sent without customer_keys_id.
				datas.put("customer_keys_id",String.valueOf(keyjson.get("customer_keys_id")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Sends the edited text, which is the same text the success branch later stores into
			// the list.
			datas.put("bname",
					nameEdit.getText().toString());
			mNetObj.Common(NetInterface.Net_Client_AlterPhone, datas);
		}
	};
	/**
	 * Delete request 351; its reply is handled under case Net_Delete_Key.
	 */
	Runnable DeleteKey = new Runnable() {
		@Override
		public void run() {
			Map<String, String> datas = new HashMap<String, String>();
			datas.put("user_table_id", String.valueOf(SysApp.getMe()
					.getUserInfo().UID));
			try {
				datas.put("customer_keys_id",String.valueOf(keyjson.get("customer_keys_id")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mNetObj.Common(NetInterface.Net_Delete_Key, datas);

		}
	};
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			int result = 0;
			try {
				switch (msg.what) {

				case NetInterface.Net_Client_AlterPhone:

					// A result above zero counts as success; zero or below is passed to ShowError
					// with that code.
					result = JsonGet.getInt((JSONObject) msg.obj, "result");
					if (result > 0) {
						for (int i = 0; i < ShareKeysActivity.keys_list.length(); i++) {
							if(i==Type){
								try {
									ShareKeysActivity.keys_list.getJSONObject(i).put("getkey_pan", nameEdit.getText().toString());
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							
						}
						Intent resultIntent = new Intent();
						// Result code 1 is the value ShareKeysActivity.onActivityResult reacts to
						// by rebuilding its list from the static array.
						ShareKeyManageActivity.this.setResult(1, resultIntent);
						finish();
					} else
						ShowError.error(ShareKeyManageActivity.this, result);
					break;

				case NetInterface.Net_Delete_Key:

					result = JsonGet.getInt((JSONObject) msg.obj, "result");
					if (result > 0) {
						// Copies every entry except index Type into a new array, then swaps it in;
						// e.g. 3 entries with Type 1 leave old entries 0 and 2, now at 0 and 1.
						JSONArray recDatakey= new JSONArray();
						for (int i = 0; i < ShareKeysActivity.keys_list.length(); i++) {
							if(i!=Type)
							try {
								recDatakey.put(ShareKeysActivity.keys_list.getJSONObject(i));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
						}
						ShareKeysActivity.keys_list=recDatakey;
						Intent resultIntent = new Intent();
						ShareKeyManageActivity.this.setResult(1, resultIntent);
						finish();
					} else
						ShowError.error(ShareKeyManageActivity.this, result);
					break;

				// Transport errors only show a toast; the page stays open, and after a failed
				// rename the edit box stays unfocusable until the modify button is pressed again.
				case NetInterface.Net_Exception_Error:// app 服务器连接出错
					Toast.makeText(ShareKeyManageActivity.this,
							R.string.str_error_network, Toast.LENGTH_SHORT)
							.show();
					break;
				case NetInterface.Net_Submit_Data_Error:
					Toast.makeText(ShareKeyManageActivity.this,
							R.string.str_error_net_submit, Toast.LENGTH_SHORT)
							.show();
					break;
				case NetInterface.Net_IO_Error:
					Toast.makeText(ShareKeyManageActivity.this,
							R.string.str_error_net_io, Toast.LENGTH_SHORT)
							.show();
					break;
				case NetInterface.Net_URL_Error:
					Toast.makeText(ShareKeyManageActivity.this,
							R.string.str_error_net_url, Toast.LENGTH_SHORT)
							.show();
					break;

				}
			} catch (NumberFormatException e) {
				// A NumberFormatException raised while reading a reply ends up here and shows the
				// data-format toast.
				e.printStackTrace();
				Toast.makeText(ShareKeyManageActivity.this,
						R.string.str_error_data_format, Toast.LENGTH_SHORT)
						.show();

			}
		}
	};
}
