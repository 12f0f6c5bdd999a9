/*
 * Lists saved notices newest first and clears the new-message flag. onCreate parses the "mInform"
 * config string into the user info's mInformJSONs, then copies it in reverse into mInforms, which
 * Advices_Adapter reads. Tapping a row opens AdvicesActivity with that row's position, and
 * AdvicesActivity maps it back to the stored order. Leaving by the return button or by back sets
 * result code 1.
 */
package com.obtatra.spdkeyc.auxiliary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obtatra.spdkeyc.R;
import com.obtatra.spdkeyc.SysApp;

import org.json.JSONArray;

public class AdvicesListActivity extends Activity {
	
	private Advices_Adapter mAdvices_adapter;
	private ListView mListView;
	private TextView titlestr,cardattribute;
	
	/**
	 * Reversed copy of mInformJSONs; index 0 holds the last stored notice.
	 */
	private JSONArray mInforms = new JSONArray();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_adviceslist);
		
		titlestr = (TextView) findViewById(R.id.layout_name);
		titlestr.setText(getResources().getString(R.string.advices_string));
		
		String mInform = SysApp.getMe().getConfig().getData("mInform");
		try {
			// With an empty config string, mInformJSONs keeps its previous value and mInforms
			// stays empty.
			if(!mInform.equals("")){
				SysApp.getMe().getUserInfo().mInformJSONs = new JSONArray(mInform);
				// Example: stored [a, b, c] gives mInforms [c, b, a]. Tapping row 0 sends position
				// 0, which AdvicesActivity reads as index 3-1-0 = 2, which is c.
				for(int i=SysApp.getMe().getUserInfo().mInformJSONs.length()-1;i>=0;i--){
					mInforms.put(SysApp.getMe().getUserInfo().mInformJSONs.getJSONObject(i));
				}
			}
		} catch (Exception e) {}
		//清空状态
		SysApp.getMe().getUserInfo().if_new_message = 0;
		// The flag is cleared on every open, even when parsing fails, and saved as the string "0".
		SysApp.getMe().getConfig().saveData("if_new_message", ""+SysApp.getMe().getUserInfo().if_new_message);
		
		mListView = (ListView) findViewById(R.id.listView);
		mAdvices_adapter = new Advices_Adapter(this);
		mListView.setAdapter(mAdvices_adapter);
		
	}

	public void ButtonClick(View v) {
		switch (v.getId()) {
			case R.id.return_bt:
				setResult(1, new Intent());
				this.finish();
			break;
		}
	}
	
	public class Advices_Adapter extends BaseAdapter {
		private LayoutInflater mInflater;// 使用layoutInflater实例化布局
		private Context context;
		public Advices_Adapter(Context context) {
			this.context = context;
			this.mInflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			return mInforms.length();
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public Object getItem(int index) {
			Object objT = null;
			// Both a position past the end and a failed lookup give null.
			if (index < mInforms.length()) {
				try {
					objT =  mInforms.get(index);
				} catch (Exception e) {}
			}
			return objT;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ListItemHolder holder;

			if (convertView == null) {
				holder = new ListItemHolder();
				// 将布局转为View对象
				convertView = mInflater.inflate(R.layout.view_advices_list, null);
				holder.advices_tile = (TextView) convertView.findViewById(R.id.advices_tile);
				holder.advices_details = (TextView) convertView.findViewById(R.id.advices_details);
				holder.source_view = (TextView) convertView.findViewById(R.id.source_view);
				holder.source_time = (TextView) convertView.findViewById(R.id.source_time);
				
				convertView.setTag(holder);

			} else {
				holder = (ListItemHolder) convertView.getTag();
			}
			try {
				
				// 显示数据
				holder.advices_tile.setText(mInforms.getJSONObject(position).getString("name"));
				holder.advices_details.setText(mInforms.getJSONObject(position).getString("fan"));
				holder.source_view.setText(mInforms.getJSONObject(position).getString("estates_name"));
				holder.source_time.setText(mInforms.getJSONObject(position).getString("time"));
				
			} catch (Exception e) {}
			
			// Replaced on each getView call, so a recycled row opens the notice at its current
			// position.
			convertView.setOnClickListener(new View.OnClickListener(){  
		          public void onClick(View v) {
		    		Intent i = new Intent(AdvicesListActivity.this, AdvicesActivity.class);
		    		i.putExtra("position", position);
		    		startActivity(i);
		    	}
			});
			
			return convertView;
		}
		
		/** 存放控件 */
		public final class ListItemHolder {
			public TextView advices_tile;
			public TextView advices_details;
			public TextView source_view;
			public TextView source_time;
			
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back does the same as the return button: it sets result 1, then finishes. Returns false
		// for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			setResult(1, new Intent());
			this.finish();
		}
		return false;
	}
}
