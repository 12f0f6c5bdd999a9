/*
 * Lets the user pick one building from a server list, bind to it, and return to MainActivity.
 * onCreate binds BuildingAdapter to the shared nameData array and starts the list request.
 * NetInterface sends its replies to mHandler, which handles them by message code. The list reply
 * adds the buildings not already among the app's key objects and refreshes the list. Tapping a row
 * asks for confirmation and then sends a select request; on success the stored UID is reset to 0
 * and MainActivity opens.
 */
package com.obtatra.spdkeyc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatra.spdkeyc.tools.ExitApplication;
import com.obtatra.spdkeyc.tools.JsonGet;
import com.obtatra.spdkeyc.tools.NetInterface;
import com.obtatra.spdkeyc.tools.ShowError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//APP选择界面

public class SelectActivity extends Activity {

	private View moreView;
	private BuildingAdapter buildingadapter;
	private ListView listView;
	/**
	 * Constructed with mHandler, so both the list reply and the select reply are handled there by
	 * msg.what.
	 */
	private NetInterface mNetObj;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select);
		
		ExitApplication.getInstance().addActivity(this);  
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		mNetObj = new NetInterface(mHandler);
		moreView = getLayoutInflater().inflate(R.layout.view_load, null);
		listView = (ListView) findViewById(R.id.listView1);	
		
		// 创建适配器
		buildingadapter = new BuildingAdapter(SelectActivity.this);
		// The adapter reads nameData directly, so the list starts empty and fills when the list
		// reply arrives.
		listView.setAdapter(buildingadapter);
		
		// Called after the adapter is set, so the reply's notifyDataSetChanged always has a bound
		// list to refresh.
		getbuildingList();
	}
	
	/**
	 * Fetches the building list with request code 211 on a worker thread, using the current user's
	 * UID and geteid. The reply is handled in mHandler under case Net_Door_GetList.
	 */
	private void getbuildingList(){
		new Thread(new Runnable() {
			public void run() {
				Map<String,String> datas=new HashMap<String,String>();
				datas.put("user_table_id", String.valueOf(SysApp.getMe().getUserInfo().UID));
				datas.put("estates_id", String.valueOf(SysApp.getMe().getUserInfo().geteid));
				mNetObj.Common(NetInterface.Net_Door_GetList, datas);
			};
		}).start();
	}
	
	/**
	 * Rows shown by BuildingAdapter. Only mHandler appends to it and nothing clears it, so a
	 * second list reply would add its new buildings after the first ones.
	 */
	JSONArray nameData = new JSONArray();
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try{
				int result;
				
				switch (msg.what){
					
					case NetInterface.Net_Select_Door:
						result = JsonGet.getInt((JSONObject)msg.obj,"result");
						// Any result above 0 counts as success; zero or negative codes are passed
						// to ShowError.
						if(result > 0){
							SysApp.getMe().getUserInfo().UID = 0;
							Intent mStarti=new Intent(SelectActivity.this,MainActivity.class);
			        		startActivity(mStarti);
			        		finish();
						}else{
							ShowError.error(SelectActivity.this, result);
						}
						break;
						
					case NetInterface.Net_Door_GetList:
					JSONObject recRoot = (JSONObject)msg.obj;
					result = JsonGet.getInt(recRoot,"result");
					if(result > 0){
						// Example: if infos holds build_id 3, 5 and 7 and one key object has
						// BuildID 5, then 3 and 7 are appended and getCount becomes 2.
						JSONArray nameData_two = recRoot.getJSONArray("infos");
						for (int i = 0; i < nameData_two.length(); i++) {
							//判断该项目是否重复
							boolean mIsrepetition=false;
							// Scans every key object without stopping early; any match marks the
							// building as already held and skips it.
							for(int p=0;p<SysApp.getMe().getKeyObjs().size();p++){
								//如果找到重复的
								if(SysApp.getMe().getKeyObjs().get(p).BuildID == nameData_two.getJSONObject(i).getInt("build_id")){
									mIsrepetition=true;
								}
							}
							//如果没有了表示找到单独的一项
							if(!mIsrepetition){
								nameData.put(nameData_two.getJSONObject(i));
							}
						}
						// Called once after the loop, so the list redraws a single time per reply.
						buildingadapter.notifyDataSetChanged();
					}else{
						ShowError.error(SelectActivity.this, result);
					}
					break;
					case NetInterface.Net_Exception_Error:
						Toast.makeText(SelectActivity.this, R.string.str_error_network, Toast.LENGTH_SHORT).show();
						break;
					case NetInterface.Net_Submit_Data_Error:
						Toast.makeText(SelectActivity.this, R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
						break;
					case NetInterface.Net_IO_Error:
						Toast.makeText(SelectActivity.this, R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
						break;
					case NetInterface.Net_URL_Error:
						Toast.makeText(SelectActivity.this, R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
						break;
				}
			}catch(NumberFormatException e){
				Toast.makeText(SelectActivity.this, R.string.str_error_data_format, Toast.LENGTH_SHORT).show();
			}catch (JSONException e) {
				// A JSONException partway through the infos loop leaves the items appended earlier
				// in nameData, but the list is not refreshed.
				listView.removeFooterView(moreView);
				Toast.makeText(SelectActivity.this, R.string.str_error_data_format, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * Adapts nameData to rows that show each building's name. Clicking a row opens the confirm
	 * dialog for that position.
	 */
	public class BuildingAdapter extends BaseAdapter {
		private LayoutInflater mInflater;// 使用layoutInflater实例化布局

		public BuildingAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			return nameData.length();
		}
		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}
		@Override
		public Object getItem(int index) {
			// Positions past the end give null. A JSONException returns the index itself instead
			// of the item.
			if (index < nameData.length()) {
				try {
					return  nameData.get(index);
				} catch (JSONException e) {
					e.printStackTrace();
					return index;
				}
			}
			return null;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ListItemHolder holder;
			// New rows store a ListItemHolder in their tag; recycled rows reuse it and skip
			// findViewById.
			if (convertView == null) {
				holder = new ListItemHolder();
				convertView = mInflater.inflate(R.layout.view_select_name, null);
				holder.text1 = (TextView) convertView.findViewById(R.id.lock_name);
				convertView.setTag(holder);
			} else {
				holder = (ListItemHolder) convertView.getTag();
			}
			try {
				// 显示数据
				holder.text1.setText(nameData.getJSONObject(position).getString("name"));
				
				// Set on every getView call, so a recycled row's listener is replaced and always
				// uses the current position.
				convertView.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						String Select_mesge;
						String Select_mesge_two;
						try {
							// build_id is compared as a string. Example: name "North" with
							// build_id "4" makes the second argument the name plus the fixed
							// suffix; build_id "0" makes it just "North".
							if(!nameData.getJSONObject(position).getString("build_id").equals("0")){
								Select_mesge_two=nameData.getJSONObject(position).getString("name")+"和所有大门";
							}else{
								Select_mesge_two=nameData.getJSONObject(position).getString("name");
							}
							// select_prompt_content takes two placeholders: the name, then the
							// text chosen above.
							Select_mesge = String.format(getResources().getString(R.string.select_prompt_content),nameData.getJSONObject(position).getString("name"), Select_mesge_two);
							
							new AlertDialog.Builder(SelectActivity.this).setTitle(getResources().getString(R.string.reminder_str)).setMessage(Select_mesge).setPositiveButton(getResources().getString(R.string.confirm_str), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Runs on the main thread when the confirm button is clicked.
									// If build_id can't be read, the request is sent without that
									// key.
									Map<String,String> datas=new HashMap<String,String>();
									datas.put("user_table_id", String.valueOf(SysApp.getMe().getUserInfo().UID));
									datas.put("estates_id", String.valueOf(SysApp.getMe().getUserInfo().geteid));
									try {
										datas.put("build_id", String.valueOf(nameData.getJSONObject(position).getString("build_id")));
									} catch (JSONException e) {
										e.printStackTrace();
									}
									// The reply arrives in mHandler as Net_Select_Door.
									mNetObj.Common(NetInterface.Net_Select_Door, datas);
								}
							}).setNegativeButton(getResources().getString(R.string.cancel_str), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}
	/** 存放控件 */
	public final class ListItemHolder {
		public TextView text1;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Only the first back event acts; repeats from a held key are ignored. Back always goes to
		// MainActivity, not to the previous screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent mStarti=new Intent(SelectActivity.this,MainActivity.class);
    		startActivity(mStarti);
    		finish();
		}
		// Returns false for every key, so no key event is reported as handled here.
		return false;
	}
}
