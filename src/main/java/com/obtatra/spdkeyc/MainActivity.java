/*
 * Shows the titles of the home ads and sends taps to the matching detail screen, logging in first
 * when no user id is held. onCreate runs mLoginRun on a worker thread when UID is 0 and otherwise
 * requests the ads directly. Both replies come back through mHandler. A successful login stores
 * the UID and the key list in SysApp and the config, then requests the ads. The ad reply replaces
 * mAdJSONs and rebuilds mTitles in the same order, so a list position indexes both. NetInterface
 * error codes become toasts.
 */
package com.obtatra.spdkeyc;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.obtatra.spdkeyc.auxiliary.AdActivity;
import com.obtatra.spdkeyc.auxiliary.KuaikaiAdActivity;
import com.obtatra.spdkeyc.auxiliary.MineActivity;
import com.obtatra.spdkeyc.data.KeyObj;
import com.obtatra.spdkeyc.tools.ExitApplication;
import com.obtatra.spdkeyc.tools.Information;
import com.obtatra.spdkeyc.tools.JsonGet;
import com.obtatra.spdkeyc.tools.NetInterface;
import com.obtatra.spdkeyc.tools.ShowError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home screen: the home ads of request 712, kept in the user's mAdJSONs, and the way to
 * MineActivity. SelectActivity opens it with UID 0: the saved account then logs in again first.
 * It closes on the log-out broadcast "com.obtatra.spdkeyc.finish".
 */
public class MainActivity extends Activity {

	/**
	 * Backing list for mAdapter; entry i is the title of mAdJSONs entry i.
	 */
	private List<String> mTitles = new ArrayList<String>();
	private ArrayAdapter<String> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ExitApplication.getInstance().addActivity(this);

		ListView listView = (ListView) findViewById(R.id.listView);
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mTitles);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// An ad with a list of images takes sign-ups; any other shows its details.
				if (SysApp.getMe().getUserInfo().mAdJSONs.optJSONObject(position).has("list")) {
					Intent i = new Intent(MainActivity.this, KuaikaiAdActivity.class);
					i.putExtra("id", position);
					startActivity(i);
				} else {
					Intent i = new Intent(MainActivity.this, AdActivity.class);
					i.putExtra("source", "main");
					i.putExtra("id", position);
					startActivityForResult(i, 1);
				}
			}
		});

		// Registered here and unregistered in onDestroy. The two calls must stay paired, or
		// unregistering fails or the receiver leaks.
		registerReceiver(mFinishReceiver, new IntentFilter("com.obtatra.spdkeyc.finish"));
		// A UID of 0 means no user id has been set in memory yet, so the saved account must log in
		// before the ads can be asked for by UID.
		if (SysApp.getMe().getUserInfo().UID == 0) {
			new Thread(mLoginRun).start();
		} else {
			getMainAds();
		}
	}

	private void getMainAds() {
		Map<String, String> datas = new HashMap<String, String>();
		datas.put("user_table_id", String.valueOf(SysApp.getMe().getUserInfo().UID));
		// The reply arrives in mHandler under Net_Get_mainad.
		new NetInterface(mHandler).Common(NetInterface.Net_Get_mainad, datas);
	}

	/**
	 * Runs off the main thread. It copies the saved Account and PassWord from the config into
	 * UserInfo and sends them with the device details. The reply comes to mHandler as
	 * Net_Accout_Login.
	 */
	private Runnable mLoginRun = new Runnable() {
		public void run() {
			SysApp.getMe().getUserInfo().Account = SysApp.getMe().getConfig().getData("Account");
			SysApp.getMe().getUserInfo().PassWord = SysApp.getMe().getConfig().getData("PassWord");
			Map<String, String> datas = new HashMap<String, String>();
			datas.put("phone_modle", String.valueOf(Build.MODEL));
			datas.put("brand", String.valueOf(Build.BRAND));
			// getCpuInfo gives "" when /proc reports nothing, so the trim call never sees null.
			datas.put("cpu_brand", String.valueOf(Information.getCpuInfo().trim()));
			datas.put("cpu_frequency", String.valueOf(Information.getMaxCpuFreq()));
			datas.put("memory", String.valueOf(Information.getTotalMemory(getApplicationContext())));
			datas.put("System_version", String.valueOf(Build.VERSION.RELEASE));
			new NetInterface(mHandler).Login(SysApp.getMe().getUserInfo().Account,
					SysApp.getMe().getUserInfo().PassWord, datas);
		}
	};

	private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mFinishReceiver);
	}

	public void ButtonClick(View v) {
		switch (v.getId()) {
		case R.id.go_mine:
			startActivity(new Intent(this, MineActivity.class));
			break;
		}
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds this activity (the
	 * main thread), so the toasts and adapter updates below run there.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NetInterface.Net_Accout_Login: {
				JSONObject recRoot = (JSONObject) msg.obj;
				int result = JsonGet.getInt(recRoot, "result");
				// A result of zero or less counts as a failure and goes to ShowError. No UID is
				// stored and no ads are requested.
				if (result <= 0) {
					ShowError.error(MainActivity.this, result);
					break;
				}
				try {
					SysApp.getMe().getUserInfo().UID = JsonGet.getInt(recRoot, "user_table_id");
					SysApp.getMe().getConfig().saveData("UID", SysApp.getMe().getUserInfo().UID);
					JSONArray recData = recRoot.getJSONArray("infos");
					// The key list is emptied before it is refilled, so a repeated login does not
					// duplicate keys.
					SysApp.getMe().KeyObjempty();
					for (int i = 0; i < recData.length(); i++) {
						// degree is forced to 0 in the JSON itself. KeyObj reads it from there,
						// and the array saved under "Keys" carries it too.
						recData.getJSONObject(i).put("degree", 0);
						SysApp.getMe().getKeyObjs().add(new KeyObj(recData.getJSONObject(i)));
					}
					SysApp.getMe().getConfig().saveData("Keys", recData.toString());
					// The ads are requested only after the UID is set, because getMainAds sends
					// that UID.
					getMainAds();
				} catch (JSONException e) {
					Toast.makeText(MainActivity.this, R.string.str_error_data_analyze, Toast.LENGTH_SHORT).show();
				}
				break;
			}
			case NetInterface.Net_Get_mainad:
				JSONObject recRoot = (JSONObject) msg.obj;
				int result = JsonGet.getInt(recRoot, "result");
				if (result <= 0) {
					ShowError.error(MainActivity.this, result);
					break;
				}
				try {
					// A missing "infos" throws here before mTitles is touched, so the old titles
					// stay on screen.
					SysApp.getMe().getUserInfo().mAdJSONs = recRoot.getJSONArray("infos");
					mTitles.clear();
					for (int i = 0; i < SysApp.getMe().getUserInfo().mAdJSONs.length(); i++) {
						// getString throws when an ad has no "title", which ends in the
						// data-analysis toast.
						mTitles.add(SysApp.getMe().getUserInfo().mAdJSONs.getJSONObject(i).getString("title"));
					}
					// The adapter wraps mTitles itself, so changing that list only shows up after
					// this call.
					mAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					Toast.makeText(MainActivity.this, R.string.str_error_data_analyze, Toast.LENGTH_SHORT).show();
				}
				break;
			case NetInterface.Net_Exception_Error:
				Toast.makeText(MainActivity.this, R.string.str_error_network, Toast.LENGTH_SHORT).show();
				break;
			case NetInterface.Net_Submit_Data_Error:
				Toast.makeText(MainActivity.this, R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
				break;
			case NetInterface.Net_IO_Error:
				Toast.makeText(MainActivity.this, R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
				break;
			case NetInterface.Net_URL_Error:
				Toast.makeText(MainActivity.this, R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
}
