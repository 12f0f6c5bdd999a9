/*
 * Lists the user's submitted ads twenty at a time, and opens each one for editing or viewing
 * according to its review status. getIndList sends a request with the current offset from a
 * background thread. The reply arrives through mHandler, which writes the rows into the static
 * Indjsonarray that IndAdapter reads. Scrolling until the footer is the last visible row and then
 * stopping posts message 2, which moves offset to the end of the loaded rows and requests the next
 * page. A page of fewer than twenty rows removes the footer, which ends paging, and returning from
 * SubmitAdActivity reloads from the first page.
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
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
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

public class ListAdActivity extends Activity implements
		OnScrollListener
{
	// 界面组件
	private TextView layout_name;
	private TextView not_data;
	private EditText PhoneeditText;
	private ListView listView;
	private View moreView;
	private IndAdapter mIndAdapter;
	/**
	 * Index of the last visible row, counting the footer, kept up to date by onScroll.
	 */
	private int lastItem;
	/**
	 * Position of the first row in the page being requested; 0 means a fresh load that replaces
	 * the whole list.
	 */
	private int offset = 0;
	/**
	 * Row count after the last non-empty page; while it is 0, scroll loading stays off.
	 */
	private int count = 0;
	private CustomProgressDialog progressDialog = null;
	/**
	 * Public and static, so the rows outlive this activity and can be read through the class; a
	 * first-page load replaces it with a new array.
	 */
	public static JSONArray Indjsonarray = new JSONArray();
	private NetInterface mNetObj;
	// 用于接收from网络请求后返回的handle的消息
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				switch (msg.what)
				{
					case NetInterface.Net_Get_mlist_ad: // 获取广告列表返回
					{
						JSONObject recRoot = (JSONObject) msg.obj;
						int result = JsonGet.getInt(recRoot, "result");
						// An error result is reported through ShowError and the dialog is closed,
						// leaving the loaded rows untouched.
						if (result <= 0)
						{
							ShowError.error(ListAdActivity.this, result);
							
							if (progressDialog != null)
								progressDialog.dismiss();
						}
						else
						{
							JSONArray recData = recRoot.getJSONArray("infos");
							// A first-page load starts a new array, so rows from an earlier load
							// do not remain after a reload.
							if (offset == 0)
								Indjsonarray = new JSONArray();
							// Rows go to their own places, so the same page answered twice is not
							// added twice.
							for (int i = 0; i < recData.length(); i++)
							{
								Indjsonarray.put(offset + i, recData.getJSONObject(i));
							}
							// A short page means nothing follows; for example, 7 rows remove the
							// footer, after which onScrollStateChanged can no longer see the
							// footer as the last row.
							if (recData.length() < 20)
							{
								listView.removeFooterView(moreView);
							}
							if (recData.length() > 0)
							{
								moreView.setVisibility(View.GONE);
								count = mIndAdapter.getCount();
								not_data.setVisibility(View.GONE);
							}
							else
							{
								// The "no data" notice appears only when the very first page is
								// empty; an empty later page leaves the existing rows in view.
								if (offset == 0)
									not_data.setVisibility(View.VISIBLE);
							}
							mIndAdapter.notifyDataSetChanged();
							if (progressDialog != null)
								progressDialog.dismiss();
						}
						break;
					}
					// Posted by onScrollStateChanged. The next page starts after the ads already
					// loaded, so a page that failed is asked for again.
					case 2:
					{
						offset = Indjsonarray.length();
						getIndList();
						break;
					}
					case NetInterface.Net_Exception_Error:
					{
						Toast.makeText(ListAdActivity.this, R.string.str_error_network, Toast.LENGTH_SHORT).show();
						break;
					}
					case NetInterface.Net_Submit_Data_Error:
					{
						Toast.makeText(ListAdActivity.this, R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
						break;
					}
					case NetInterface.Net_IO_Error:
					{
						Toast.makeText(ListAdActivity.this, R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
						break;
					}
					case NetInterface.Net_URL_Error:
					{
						Toast.makeText(ListAdActivity.this, R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
						break;
					}
				}
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
				Toast.makeText(ListAdActivity.this, R.string.str_error_data_format, Toast.LENGTH_SHORT).show();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				// A JSONException, such as a reply without "infos", removes the footer, which
				// stops further paging.
				listView.removeFooterView(moreView);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listad);
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		mNetObj = new NetInterface(mHandler);
		moreView = getLayoutInflater().inflate(R.layout.view_load, null);
		layout_name = (TextView) findViewById(R.id.layout_name);
		layout_name.setText(getResources().getString(R.string.onthe_record_str));
		not_data = (TextView) findViewById(R.id.not_data);
		// 广告列表初始化
		listView = (ListView) findViewById(R.id.listView);
		mIndAdapter = new IndAdapter(this); // listview中添加适配器
		listView.addFooterView(moreView); // listview中添加追加显示开关
		listView.setAdapter(mIndAdapter);
		// listview中添加滚动监听
		listView.setOnScrollListener(this);
		// Loads the first page, since offset starts at 0.
		getIndList();
	}

	// 广告列表http请求
	private void getIndList()
	{
		// The request runs off the main thread and reads offset when the thread runs, not when it
		// is started.
		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				Map<String, String> datas = new HashMap<String, String>();
				datas.put("user_table_id", String.valueOf(SysApp.getMe().getUserInfo().UID));
				datas.put("offset", offset + "");
				// The page size of 20 has to match the "< 20" check in mHandler that detects the
				// last page.
				datas.put("limit", "20");
				mNetObj.Common(NetInterface.Net_Get_mlist_ad, datas);
			}
		}).start();
	}

	// 按钮事件监听
	public void ButtonClick(View v)
	{
		Intent i;
		switch (v.getId())
		{
			case R.id.go_submit_ad:
			{
				i = new Intent(ListAdActivity.this, SubmitAdActivity.class);
				// The new-ad button sends id 0, and list rows send position + 1, so rows never
				// send 0; request code 1 sends the return through onActivityResult, which reloads
				// the list.
				i.putExtra("id", 0);
				startActivityForResult(i, 1);
				break;
			}
			case R.id.return_bt:
			{
				ListAdActivity.this.finish();
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Any return from SubmitAdActivity, whatever its result, reloads from the first page, with
		// the footer back in place.
		offset = 0;
		// The footer is removed before it is added, so a list that still has it does not end up
		// with two footers.
		listView.removeFooterView(moreView);
		listView.addFooterView(moreView);
		getIndList();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount)
	{
		// Example: rows 15 to 20 are visible (6 items), so lastItem is 20; with 20 ads loaded, the
		// footer sits at index 20.
		lastItem = firstVisibleItem + visibleItemCount - 1; // 计算最后可见条目的索引
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// A load starts only once a page has arrived and the footer is the last visible row, and
		// only after scrolling stops.
		if (count == 0 || lastItem != count)
			return;
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE)
		{
			moreView.setVisibility(View.VISIBLE);
			// Loading goes through the handler as message 2, so offset is changed on the main
			// thread.
			mHandler.sendEmptyMessage(2);
		}
	}

	public class IndAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;

		public IndAdapter(Context context)
		{
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			// The footer is not counted; ListView adds it separately.
			return Indjsonarray.length();
		}

		public Object getItem(int position)
		{
			Object obj = null;
			// Positions past the end of the rows return null.
			if (position < Indjsonarray.length())
				try
				{
					obj = Indjsonarray.get(position);
				}
				catch (JSONException e)
				{

				}
			return obj;
		}

		public long getItemId(int arg0)
		{
			return 0;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent)
		{
			ListItemHolder holder = null;
			if (convertView == null)
			{
				holder = new ListItemHolder();
				convertView = mInflater.inflate(R.layout.view_ad_item, null);

				holder.ad_title = (TextView) convertView
						.findViewById(R.id.ad_title);
				holder.ad_error_cause = (TextView) convertView
						.findViewById(R.id.ad_error_cause);
				holder.ad_type = (TextView) convertView
						.findViewById(R.id.ad_type);
				holder.ad_submit_time = (TextView) convertView
						.findViewById(R.id.ad_submit_time);

				convertView.setTag(holder);

			}
			else
			{
				holder = (ListItemHolder) convertView.getTag();

			}
			// If the row cannot be read before "type" is reached, order_status stays 0 and the row
			// behaves as pending when clicked.
			int order_status = 0;
			try
			{
				holder.ad_title
						.setText(((JSONObject) Indjsonarray.get(position))
								.getString("title"));
				holder.ad_submit_time.setText(((JSONObject) Indjsonarray
						.get(position)).getString("createtime"));
				order_status = ((JSONObject) Indjsonarray.get(position))
						.getInt("type");
				String status = "";
				// A recycled row drops a rejected ad's colour and reason.
				holder.ad_type.setTextColor(holder.ad_submit_time.getTextColors());
				holder.ad_error_cause.setVisibility(View.GONE);
				// Type 0 means pending, 1 passed, 2 rejected (red text and a reason line) and 3
				// expired; any other type leaves the status text empty.
				if (order_status == 0)
				{// 待审核
					status = getString(R.string.ad_type_zero);
				}
				else if (order_status == 1)
				{// 审核通过
					status = getString(R.string.ad_type_one);
				}
				else if (order_status == 2)
				{// 未通过
					holder.ad_type.setTextColor(getResources().getColor(
							R.color.ad_error));
					status = getString(R.string.ad_type_two);
				}
				else if (order_status == 3)
				{// 过期
					status = getString(R.string.ad_type_three);
				}
				holder.ad_type.setText(status);
				if (order_status == 2)
				{
					holder.ad_error_cause.setText(((JSONObject) Indjsonarray
							.get(position)).getString("reason"));
					holder.ad_error_cause.setVisibility(View.VISIBLE);
				}
			}
			catch (Exception e)
			{
			}
			// Pending and rejected rows open SubmitAdActivity with position + 1. Passed, expired
			// and unknown types open AdActivity with source "list" and the plain position. The
			// listener is set again on each call because convertView is reused for other
			// positions.
			if (order_status == 2 || order_status == 0)
			{
				convertView.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						Intent i = new Intent(ListAdActivity.this,
								SubmitAdActivity.class);
						i.putExtra("id", position + 1);
						startActivityForResult(i, 1);
					}
				});
			}
			else
			{
				convertView.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						Intent i = new Intent(ListAdActivity.this,
								AdActivity.class);
						i.putExtra("source", "list");
						i.putExtra("id", position);
						startActivity(i);
					}
				});
			}

			return convertView;
		}

	}

	// listview的视图组件
	public final class ListItemHolder
	{
		public TextView ad_title;
		public TextView ad_error_cause;
		public TextView ad_type;
		public TextView ad_submit_time;
	}
}
