/*
 * Shows the user's orders as a list loaded from the server 20 rows at a time. getIndList sends
 * each request on a new thread through NetInterface, and the reply comes back to mHandler, which
 * merges the page into the static Indjsonarray that the adapter reads directly. Scrolling to the
 * footer row posts message 2, which sets offset to the rows already held and asks for the next
 * page. Returning from PayActivity starts again from offset 0.
 */
package com.obtatra.spdkeyc.pay;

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
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndentListActivity extends Activity implements AbsListView.OnScrollListener {
    /**
     * Static, so the rows outlive this activity; it is replaced only when a first page arrives.
     */
    public static JSONArray Indjsonarray = new JSONArray();
	private ListView listView;
	/**
	 * Index of the first row to request; getIndList reads it when its thread runs.
	 */
	private int offset = 0;
	/**
	 * Row count after the last non-empty page; zero means nothing loaded yet, which blocks scroll
	 * loading.
	 */
	private int count = 0;
	/**
	 * Position of the last visible list row, counting the footer row.
	 */
	private int lastItem;
	private IndAdapter mIndAdapter;
	
	private NetInterface mNetObj;
	private View moreView;
	private TextView layout_name;
	private TextView not_data;
	private int Build_id = 0;
	private CustomProgressDialog progressDialog = null;
	private PopupWindow popupWindow = null;
	private LinearLayout class_name;
	private EditText PhoneeditText;
	private TextView mAddrView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_indlist);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		// The network object reports back through mHandler, so replies and errors all land in
		// handleMessage.
		mNetObj = new NetInterface(mHandler);

		moreView = getLayoutInflater().inflate(R.layout.view_load, null);

		layout_name = (TextView) findViewById(R.id.layout_name);
		layout_name.setText(getResources().getString(R.string.detailed_list));
		

		not_data = (TextView) findViewById(R.id.not_data);
		listView = (ListView) findViewById(R.id.listView);
		mIndAdapter = new IndAdapter(this);
		// The footer must be added before setAdapter to show on this ListView.
		listView.addFooterView(moreView);  
		listView.setAdapter(mIndAdapter);
		listView.setOnScrollListener(this);  
		getIndList();
	}

	/**
	 * Created in a field initializer, so the handler is bound to the thread that builds the
	 * activity and touches views safely there.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				// 联网取得订单列表
				case NetInterface.Net_Indent_GetList:
					JSONObject recRoot = (JSONObject) msg.obj;
					int result = JsonGet.getInt(recRoot, "result");
					// A result above zero means success; otherwise ShowError reports the code.
					if (result > 0) {
						// 更新订单列表
						JSONArray recData=recRoot.getJSONArray("infos");
						// 第一页时重置列表
						if(offset==0){
							Indjsonarray = new JSONArray();
						}
						// Rows go to their own places, so the same page answered twice is not added twice.
						for (int i = 0; i < recData.length(); i++) {
							Indjsonarray.put(offset + i, recData.getJSONObject(i));
						}
						
						// A short page is the last one: with 7 rows the footer goes away, while a
						// full last page of 20 keeps it until a later request returns 0 rows.
						if(recData.length()<20){
							listView.removeFooterView(moreView);//去掉底部view   
						}
							
						if(recData.length()>0){
							moreView.setVisibility(View.GONE);
							// The adapter counts Indjsonarray, so with 20 held rows count becomes
							// 20 and the footer sits at position 20.
							count = mIndAdapter.getCount();   
							not_data.setVisibility(View.GONE);
						}else{
							// An empty later page leaves the list as it is; only an empty first
							// page shows the no-data text.
							if(offset==0){
								not_data.setVisibility(View.VISIBLE);
							}
						}
						mIndAdapter.notifyDataSetChanged();  
						
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
					} else {
						ShowError.error(IndentListActivity.this, result);
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
					}
					break;
				// Sent by onScrollStateChanged. The next page starts after the orders already loaded,
				// so a page that failed is asked for again.
				case 2: //下滑加载更多数据  
			        offset = Indjsonarray.length();  
			        getIndList();
			        break;
				// 网络错误
				case NetInterface.Net_Exception_Error:
					Toast.makeText(IndentListActivity.this, R.string.str_error_network, Toast.LENGTH_SHORT).show();
					break;
				// 网络数据处理有误
				case NetInterface.Net_Submit_Data_Error:
					Toast.makeText(IndentListActivity.this, R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
					break;
				// 网络输入输出错误
				case NetInterface.Net_IO_Error:
					Toast.makeText(IndentListActivity.this, R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
					break;
				// 网络服务器地址错误，请检查
				case NetInterface.Net_URL_Error:
					Toast.makeText(IndentListActivity.this, R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
					break;


				default:
					break;
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
				Toast.makeText(IndentListActivity.this, R.string.str_error_data_format, Toast.LENGTH_SHORT).show();

			} catch (JSONException e) {
				e.printStackTrace();
				// A malformed reply removes the footer so scrolling no longer asks for more pages.
				listView.removeFooterView(moreView);//去掉底部view   
			}
		}
	};
	private void getIndList(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> datas = new HashMap<String, String>();
				// The user id comes from the app-wide user info; the page size of 20 matches the
				// short-page check in the handler.
				datas.put("user_table_id", String.valueOf(SysApp.getMe().getUserInfo().UID));
				datas.put("offset",  offset+"");
				datas.put("limit",  "20");
				mNetObj.Common(NetInterface.Net_Indent_GetList, datas);
			}
		}).start();
	}
	/**
	 * 按钮点击事件
	 * 
	 * @param v
	 */
	public void ButtonClick(View v) {
		switch (v.getId()) {
		case R.id.return_bt:
			finish();
			break;
		default:
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any return from PayActivity reloads from the first page, with the footer back in place.
		offset = 0;
		listView.removeFooterView(moreView);
		listView.addFooterView(moreView);
		getIndList();
	}
	public class IndAdapter extends BaseAdapter {
		private LayoutInflater mInflater; // 得到一个LayoutInfalter对象用来导入布局

		public IndAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
			
		}

		@Override
		public int getCount() {
			// Reads the static array each time, so notifyDataSetChanged is enough after the
			// handler changes it.
			return Indjsonarray.length();
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public Object getItem(int arg0) {
			// Out of range or unreadable positions yield null.
			Object re = null;
			if (arg0 < Indjsonarray.length()) {
				try {
					re = Indjsonarray.get(arg0);
				} catch (JSONException e) {
				}
			}
			return re;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ListItemHolder holder = null;
			// Views are inflated once per recycled row and their children cached in a
			// ListItemHolder tag.
			if (convertView == null){
					holder = new ListItemHolder();
					convertView = mInflater.inflate(R.layout.view_ind_item, null);
					holder.location = (TextView)convertView.findViewById(R.id.location);
					holder.ind_time = (TextView)convertView.findViewById(R.id.ind_time);
					holder.ind_state= (TextView)convertView.findViewById(R.id.ind_state);
					holder.ind_money = (TextView)convertView.findViewById(R.id.ind_money);
					holder.order_time = (TextView)convertView.findViewById(R.id.order_time);
					convertView.setTag(holder);
			}else{
				holder = (ListItemHolder) convertView.getTag();
			}
			try {
				
				holder.location.setText(((JSONObject) Indjsonarray.get(position)).getString("ename")+((JSONObject) Indjsonarray.get(position)).getString("bname")+((JSONObject) Indjsonarray.get(position)).getString("customer_fanghao"));
				// Shows the first 11 characters of the time text; a shorter value throws and skips
				// the rest of this row.
				holder.ind_time.setText(((JSONObject) Indjsonarray.get(position)).getString("time").substring(0,11));
				holder.ind_money.setText(((JSONObject) Indjsonarray.get(position)).getString("total_price"));

				// feitime is split by position: characters 0–3 fill the year and 4–5 the month of
				// the current_month format.
				String year = ((JSONObject) Indjsonarray.get(position)).getString("feitime").substring(0, 4);
				String month = ((JSONObject) Indjsonarray.get(position)).getString("feitime").substring(4, 6);

				holder.order_time.setText(String.format(getResources().getString(R.string.current_month), year, month));

				String order_status = ((JSONObject) Indjsonarray.get(position)).getString("order_status");

				// Codes 0 to 3 map to unpaid, paid, refunded and not-have-pay texts; any other
				// number shows an empty status.
				if (Integer.parseInt(order_status) == 0) {
					order_status=getString(R.string.non_payment_str);
				}else if (Integer.parseInt(order_status) == 1) {
					order_status=getString(R.string.paid_str);
				} else if (Integer.parseInt(order_status) == 2) {
					order_status=getString(R.string.refunded_str);
				} else if (Integer.parseInt(order_status) == 3) {
					order_status=getString(R.string.not_have_pay_str);
				} else {
					order_status="";
				}
				holder.ind_state.setText(order_status);

			} catch (Exception e) {
					}
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(IndentListActivity.this, PayActivity.class);
					// PayActivity gets the row position, which indexes the static array; request
					// code 1 is not checked on return.
					i.putExtra("id", position);
					startActivityForResult(i, 1);
				}
			});
			return convertView;
		}
			
	}
	public final class ListItemHolder { 
		public TextView location; 
		public TextView ind_time ; 
		public TextView ind_money; 
		public TextView order_time; 
		public TextView ind_state; 
	
	} 
			   
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {  
	    // With 20 orders and the footer, first visible 12 and 9 visible give 12 + 9 − 1 = 20, the
	    // footer position.
	    lastItem = firstVisibleItem + visibleItemCount - 1; //减1是因为上面加了个addFooterView  
	}  
	  
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {  
	    // Loads only after a first non-empty page, when the footer row is the last visible one and
	    // the list has stopped moving.
	    if (count != 0 && lastItem == count && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
	        moreView.setVisibility(View.VISIBLE);
	        mHandler.sendEmptyMessage(2);
        }  
	} 
}
