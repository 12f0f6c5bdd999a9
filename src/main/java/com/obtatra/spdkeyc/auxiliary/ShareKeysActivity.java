/*
 * Shows the shares of one key, chosen by the "position" extra from SysApp's key objects, and owns
 * the static keys_list that ShareKeyManageActivity reads and changes. onCreate clears the list,
 * sets up the adapter and starts a background request; its reply reaches mHandler, which replaces
 * keys_list and refreshes the adapter. Tapping a row opens the manage page with that row's index,
 * and the share button opens ShareKeyActivity for the same key. When either page returns result
 * code 1, onActivityResult resets the empty hint and sets a fresh adapter so rows are drawn from
 * the current keys_list.
 */
package com.obtatra.spdkeyc.auxiliary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatra.spdkeyc.R;
import com.obtatra.spdkeyc.SysApp;
import com.obtatra.spdkeyc.data.KeyObj;
import com.obtatra.spdkeyc.tools.JsonGet;
import com.obtatra.spdkeyc.tools.NetInterface;
import com.obtatra.spdkeyc.tools.ShowError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareKeysActivity extends Activity {

	private ListView listView;
	private CardAdapter mCardAdapter;
	private TextView hint_nokey;
	private NetInterface mNetObj;
	private TextView layout_name; // 标题
	private KeyObj currentkey;
	private int key_id = 0;
	/**
	 * Static so the manage page can read and rewrite it by index; the adapter reads this field
	 * directly on each call, so a reassigned array shows on the next redraw.
	 */
	public static JSONArray keys_list = new JSONArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sharekeys);
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		mNetObj = new NetInterface(mHandler);
		// Index into SysApp.getMe().getKeyObjs(); 0 when the extra is missing. It is also
		// forwarded to the share page.
		position = getIntent().getIntExtra("position", 0);
		currentkey = (KeyObj) SysApp.getMe().getKeyObjs().get(position);
		hint_nokey = (TextView) findViewById(R.id.hint_nokey);
		// Empties entries from an earlier key so the list shows nothing until the reply comes in.
		keys_list = new JSONArray();

		layout_name = (TextView) findViewById(R.id.layout_name);
		layout_name.setText(currentkey.EstateName + currentkey.BuildName); // 设置标题
		listView = (ListView) findViewById(R.id.listView1);
		mCardAdapter = new CardAdapter(this);
		listView.setAdapter(mCardAdapter);
		getPhoneList();

	}

	// 线程获取用户已分享钥匙
	private void getPhoneList() {
		// The request runs on a new thread; its reply comes back as a message to mHandler, which
		// NetInterface was given in onCreate.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> datas = new HashMap<String, String>();
				datas.put("user_table_id", String.valueOf(SysApp.getMe()
						.getUserInfo().UID));
				datas.put("key_id", String.valueOf(currentkey.ID));
				mNetObj.Common(NetInterface.Net_Client_PhoneList, datas);
			}
		}).start();
	}

	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			Toast toast;
			int result = 0;
			try {
				switch (msg.what) {
				case NetInterface.Net_Client_PhoneList: // 获取用户钥匙信息
					JSONObject recRoot = (JSONObject) msg.obj;
					result = JsonGet.getInt(recRoot, "result");
					if (result > 0) { //成功
						JSONArray recData = recRoot.getJSONArray("infos");
						// Replaces the list as a whole. The no-key hint is shown here, and set
						// again in onActivityResult.
						keys_list = recData;
						if(keys_list.length()<=0) //没有分享的钥匙
							hint_nokey.setVisibility(View.VISIBLE);
						// 刷新列表
						mCardAdapter.notifyDataSetChanged();
					} else
						ShowError.error(ShareKeysActivity.this, result);
					break;
				case NetInterface.Net_Exception_Error:// app 服务器连接出错
					toast = Toast.makeText(ShareKeysActivity.this,
							R.string.str_error_network, Toast.LENGTH_SHORT);
					((TextView) ((LinearLayout) toast.getView()).getChildAt(0))
							.setTextSize(25);
					toast.show();
					break;
				case NetInterface.Net_Submit_Data_Error:
					Toast.makeText(ShareKeysActivity.this,
							R.string.str_error_net_submit, Toast.LENGTH_SHORT)
							.show();
					break;
				case NetInterface.Net_IO_Error:
					Toast.makeText(ShareKeysActivity.this,
							R.string.str_error_net_io, Toast.LENGTH_SHORT)
							.show();
					break;
				case NetInterface.Net_URL_Error:
					Toast.makeText(ShareKeysActivity.this,
							R.string.str_error_net_url, Toast.LENGTH_SHORT)
							.show();
					break;
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
				Toast.makeText(ShareKeysActivity.this,
						R.string.str_error_data_format, Toast.LENGTH_SHORT)
						.show();

			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(ShareKeysActivity.this,
						R.string.str_error_data_analyze, Toast.LENGTH_SHORT)
						.show();

			}
		}
	};
	/**
	 * Declared here but set in onCreate and read by the share button.
	 */
	private int position = 0;

	public class CardAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public CardAdapter(Context context) {
			super();
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Row count follows whatever array keys_list holds at the moment, so it changes only
			// when the list is notified or given a new adapter.
			return keys_list.length();
		}

		@Override
		public Object getItem(int index) {
			Object obj = null;
			// An index past the end, or an entry that cannot be read, yields null instead of an
			// exception.
			if (index < keys_list.length())
				try {
					obj = keys_list.get(index);
				} catch (JSONException e) {
					obj = null;
				}
			return obj;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		private int[] images = { R.drawable.card1, R.drawable.card2,
				R.drawable.card3, R.drawable.card4, R.drawable.card5,
				R.drawable.card6 };

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ListItemHolder holder = null;
			if (convertView == null) {
				holder = new ListItemHolder();
				convertView = mInflater.inflate(R.layout.view_sharekey_item,
						null);
				holder.imageView1 = (ImageView) convertView
						.findViewById(R.id.keycard_img);
				holder.text1 = (TextView) convertView
						.findViewById(R.id.keycard_name);
				holder.text2 = (TextView) convertView
						.findViewById(R.id.keycard_phone);
				convertView.setTag(holder);
			} else {
				holder = (ListItemHolder) convertView.getTag();
			}
			// Cycles the six card images by row: row 7 gives 7 % 6 = 1, which is card2.
			int series = position % 6;
			holder.imageView1.setImageDrawable(getResources().getDrawable(
					images[series]));
			try {
				holder.text1.setText(keys_list.getJSONObject(position)
						.getString("getkey_pan"));
				holder.text2.setText(keys_list.getJSONObject(position)
						.getString("phone"));
			} catch (Exception e) {
			}

			// A new listener is attached on each bind, capturing this row's position so a recycled
			// view opens the right entry; request code 1 is used.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(ShareKeysActivity.this,
							ShareKeyManageActivity.class);
					// The index is the only link to the entry; the manage page looks it up again
					// in keys_list.
					i.putExtra("ID", position);
					startActivityForResult(i, 1);
				}
			});
			return convertView;
		}
	}

	public final class ListItemHolder {
		public ImageView imageView1;
		public TextView text1, text2;
	}

	// 点击事件
	public void ButtonClick(View v) {
		switch (v.getId()) {
		case R.id.return_bt:
			finish(); // 退出
			break;
		case R.id.share_key:
			Intent resultIntent = new Intent(this, ShareKeyActivity.class);
			resultIntent.putExtra("position", position);
			startActivityForResult(resultIntent, 1);
			break;
		}
	}

	// 接受添加页和管理页发过来的成功消息
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 1 is handled and requestCode is ignored, so the share and manage pages
		// share one path; other codes, such as a back press, leave the list as it is.
		switch (resultCode) {
		case 1:
			if(keys_list.length()>0) //有分享了的钥匙
				hint_nokey.setVisibility(View.GONE);
			else
				hint_nokey.setVisibility(View.VISIBLE);
			// A new adapter is set instead of notifying the old one, so every row is rebuilt from
			// the array now in keys_list.
			mCardAdapter = new CardAdapter(this);
			listView.setAdapter(mCardAdapter);
			break;
		}
	}
}
