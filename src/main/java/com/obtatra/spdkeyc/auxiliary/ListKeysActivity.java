/*
 * Shows the keys held in the app-wide list returned by SysApp.getMe().getKeyObjs(), with each row
 * giving its EstateName and BuildName. Clicking a row opens ShareKeysActivity for that position.
 * The adapter reads the shared list on every call instead of keeping its own copy, so an
 * "update_key" broadcast only needs notifyDataSetChanged to show the changes. The receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.obtatra.spdkeyc.auxiliary;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obtatra.spdkeyc.R;
import com.obtatra.spdkeyc.SysApp;
import com.obtatra.spdkeyc.data.KeyObj;

public class ListKeysActivity extends Activity
{
	// 组件声明
	private KeyAdapter mKeyAdapter;
	private ListView listView;
	private TextView layout_name;
	private TextView no_key;
	/**
	 * Broadcast action that triggers a refresh; the intent filter and onReceive both match against
	 * it, so senders must use the same string.
	 */
	private final String ACTION_NAME = "update_key";
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listkeys);
		// 初始化title
		layout_name = (TextView) findViewById(R.id.layout_name);
		layout_name.setText(getResources().getString(R.string.mine_keys));
		// 初始化组件
		no_key = (TextView) findViewById(R.id.no_key);
		listView = (ListView) findViewById(R.id.listView1);
		mKeyAdapter = new KeyAdapter(this);
		listView.setAdapter(mKeyAdapter);
		// The empty notice is decided only here at creation; a later broadcast refreshes the rows
		// but never changes this notice.
		if (SysApp.getMe().getKeyObjs().size() <= 0)
		{
			no_key.setVisibility(View.VISIBLE);
		}
		registerBoradcastReceiver();
	}
	//注册广播接受者,动态注册
	public void registerBoradcastReceiver(){  
	   // mBroadcastReceiver is initialised together with the instance, before onCreate runs, so it
	   // already exists when it is registered here.
	   IntentFilter myIntentFilter = new IntentFilter();  
	   myIntentFilter.addAction(ACTION_NAME);     
	    //注册广播    
	   registerReceiver(mBroadcastReceiver, myIntentFilter);  
	}  
	//定义广播接受类  
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{  
	    @Override  
		public void onReceive(Context context, Intent intent)
		{  
	        //获取Action  
	        String act = intent.getAction();  
	        if(act.equals(ACTION_NAME))
	        {  
					// 刷新界面
					mKeyAdapter.notifyDataSetChanged();
	        }  
	    }  
	};  
	//按钮监听
	public void ButtonClick(View v)
	{
		switch (v.getId())
		{
			case R.id.return_bt:
			{
				ListKeysActivity.this.finish();
				break;
			}
		}
	}
	//Adapter 列表适配器
	public class KeyAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;

		public KeyAdapter(Context context)
		{
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount()
		{
			// Reads the shared list's current size each time, so changes made elsewhere show after
			// notifyDataSetChanged.
			return SysApp.getMe().getKeyObjs().size();
		}

		public Object getItem(int position)
		{
			if (position < SysApp.getMe().getKeyObjs().size())
				return SysApp.getMe().getKeyObjs().get(position);
			else
				return null;
		}

		public long getItemId(int arg0)
		{
			return 0;
		}

		public View getView(final int position, View convertView,ViewGroup parent)
		{
			ListItemHolder holder = null;
			if (convertView == null)
			{
				holder = new ListItemHolder();
				convertView = mInflater.inflate(R.layout.view_listkeys_item,null);
				holder.text1 = (TextView) convertView.findViewById(R.id.plot_name);
				holder.text2 = (TextView) convertView.findViewById(R.id.build_name);
				convertView.setTag(holder);

			}
			else
			{
				holder = (ListItemHolder) convertView.getTag();

			}
			// Each row is cast to KeyObj and read at the row's position in the shared list.
			holder.text1.setText(((KeyObj) SysApp.getMe().getKeyObjs().get(position)).EstateName);
			holder.text2.setText(((KeyObj) SysApp.getMe().getKeyObjs().get(position)).BuildName);
			convertView.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Intent i = new Intent(ListKeysActivity.this,ShareKeysActivity.class);
					// The position passed is an index into the same shared list.
					i.putExtra("position", position);
					ListKeysActivity.this.startActivity(i);
				}
			});
			return convertView;
		}
	}
	// listview的视图样式
	public final class ListItemHolder
	{
		public TextView text1;
		public TextView text2;
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The receiver field is set when the instance is created, so this undoes the registration
		// made in onCreate.
		if(mBroadcastReceiver!=null)
		this.unregisterReceiver(mBroadcastReceiver);
	}
}
