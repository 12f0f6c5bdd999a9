/*
 * Lets the user create or edit an ad made of a title, content, start and end date, and estate,
 * checks the form, and sends it through NetInterface. onCreate builds the estate list from the
 * app's key objects. When the "id" extra is nonzero, onCreate also preloads row id-1 of
 * ListAdActivity.Indjsonarray for editing. ButtonClick dispatches the layout's clicks, and the
 * shared date dialog writes start_time_long or finish_time_long depending on if_start_time.
 * Submit_ad posts the form, and mHandler then closes the progress dialog and either returns result
 * 1 or shows an error.
 */
package com.obtatra.spdkeyc.auxiliary;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatra.spdkeyc.R;
import com.obtatra.spdkeyc.SysApp;
import com.obtatra.spdkeyc.data.KeyObj;
import com.obtatra.spdkeyc.tools.CustomProgressDialog;
import com.obtatra.spdkeyc.tools.JsonGet;
import com.obtatra.spdkeyc.tools.NetInterface;
import com.obtatra.spdkeyc.tools.ShowError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SubmitAdActivity extends Activity {
	private NetInterface mNetObj;

	private TextView ad_market_plot, finish_time, start_time, titlestr,
			submit_ad;
	private EditText add_content, add_title;
	private Calendar calendar = null;
	/**
	 * Start and end as Unix seconds, 0 until picked or loaded; submission requires start strictly
	 * before end.
	 */
	private long start_time_long = 0, finish_time_long = 0;
	/**
	 * Tells the shared date dialog which field gets the chosen date; the layout_start and
	 * layout_fnish clicks set it before showDialog.
	 */
	private boolean if_start_time = true;
	private static final int SHOW_RENAME_DIALOG = 0;
	/**
	 * Sent with every submission; it stays 0 for a new form and takes the loaded row's paomaden_id
	 * when editing.
	 */
	private int paomaden_id = 0;
	private CustomProgressDialog progressDialog;
	private PopupWindow menuPop;
	private int width = 0;
	private PlotListAdapter mPlotListAdapter;
	/**
	 * Estate choices as maps with "id" and "name" keys, shared by onCreate, the picker popup and
	 * PlotListAdapter.
	 */
	private List<Map<String, String>> plotliat = new ArrayList<Map<String, String>>();
	/**
	 * Selected estate id as a string; empty means none is chosen, which blocks submission.
	 */
	private String Eid = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_submitad);
		mNetObj = new NetInterface(mHandler);
		titlestr = (TextView) findViewById(R.id.layout_name);
		titlestr.setText(this.getResources().getString(R.string.onthe_ad_str));
		add_content = (EditText) findViewById(R.id.add_content);
		add_title = (EditText) findViewById(R.id.add_title);
		start_time = (TextView) findViewById(R.id.start_time);
		finish_time = (TextView) findViewById(R.id.finish_time);
		submit_ad = (TextView) findViewById(R.id.submit_ad);
		ad_market_plot = (TextView) findViewById(R.id.ad_market_plot);
		progressDialog = CustomProgressDialog.createDialog(this);
		WindowManager wm = this.getWindowManager();
		width = wm.getDefaultDisplay().getWidth();
		// The popup width is the screen width minus the fortydp dimension.
		int popMargin = (int) this.getResources().getDimension(R.dimen.fortydp);
		width = width - popMargin;
		for (int i = 0; i < SysApp.getMe().getKeyObjs().size(); i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("id", "" + ((KeyObj) SysApp.getMe().getKeyObjs().get(i)).EID);
			map.put("name", ((KeyObj) SysApp.getMe().getKeyObjs().get(i)).EstateName);
			// HashMap equality compares entries, so two key objects with the same EID and
			// EstateName add only one row.
			if (!plotliat.contains(map)) {
				plotliat.add(map);
			}
		}
		// With exactly one estate it is preselected, so the user need not open the picker.
		if (plotliat.size() == 1) {
			ad_market_plot.setText(plotliat.get(0).get("name"));
			Eid = plotliat.get(0).get("id");
		}
		mPlotListAdapter = new PlotListAdapter(SubmitAdActivity.this);
		try {
			int id = this.getIntent().getIntExtra("id", 0);

			// An id extra of n edits row n-1, while 0 or an absent extra leaves the form empty.
			// Any failure reading the row is swallowed by the catch below, keeping whatever fields
			// were already filled.
			if (id != 0) {
				id = id - 1;
				paomaden_id = ListAdActivity.Indjsonarray.getJSONObject(id)
						.getInt("paomaden_id");
				add_title.setText(ListAdActivity.Indjsonarray
						.getJSONObject(id).getString("title"));
				add_content.setText(ListAdActivity.Indjsonarray
						.getJSONObject(id).getString("fan"));
				start_time_long = ListAdActivity.Indjsonarray.getJSONObject(
						id).getLong("starttime");
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日");
				// Stored times are in seconds, so they are scaled to milliseconds for Date.
				Date strat_time_date = new Date(start_time_long * 1000);
				start_time.setText(formatter.format(strat_time_date));

				finish_time_long = ListAdActivity.Indjsonarray.getJSONObject(
						id).getLong("endtime");
				Date finish_time_date = new Date(finish_time_long * 1000);
				finish_time.setText(formatter.format(finish_time_date));
				Eid = ListAdActivity.Indjsonarray.getJSONObject(id)
						.getString("estates_id");
				// Shows the matching estate name; if Eid is not among the user's estates, the
				// label is unchanged but Eid still holds the loaded id.
				for (int i = 0; i < plotliat.size(); i++) {
					if (plotliat.get(i).get("id").equals(Eid)) {
						ad_market_plot.setText(plotliat.get(i).get("name"));
						break;
					}
				}
			}
		} catch (Exception e) {
		}
	}

	public void ButtonClick(View v) {
		switch (v.getId()) {
		case R.id.return_bt:
			this.finish();
			break;
		case R.id.submit_ad:
			// Each text must be longer than one character, so a one-letter title fails; the date
			// labels stay empty until a date is picked or loaded.
			if (add_title.getText().toString().length() > 1
					&& start_time.getText().toString().length() > 1
					&& finish_time.getText().toString().length() > 1
					&& add_content.getText().toString().length() > 1
					&& Eid.length() > 0) {
				// Equal values are refused too: start and finish on the same day give the same
				// second count.
				if (start_time_long>=finish_time_long) {
					Toast.makeText(SubmitAdActivity.this,
							R.string.ad_time_hint, Toast.LENGTH_SHORT).show();
				} else {
					// The button stays disabled until mHandler handles a message, so a second tap
					// cannot submit again meanwhile.
					submit_ad.setEnabled(false);
					progressDialog.setMessage(getResources().getString(
							R.string.str_submit_data));
					progressDialog.show();
					// Posting runs Submit_ad on mHandler's thread after this click handler
					// returns.
					mHandler.post(Submit_ad);
				}
			} else {
				Toast.makeText(SubmitAdActivity.this, R.string.str_error_data,
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.select_plot:
			View view = LayoutInflater.from(this).inflate(
					R.layout.viewt_plotlist_layou, null);
			ListView lock_list = (ListView) view.findViewById(R.id.plot_list);
			lock_list.setAdapter(mPlotListAdapter);
			lock_list
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0,
								View arg1, int arg2, long arg3) {
							ad_market_plot.setText(plotliat.get(arg2).get(
									"name"));
							// A tap updates both the label and Eid, then closes the popup.
							Eid = plotliat.get(arg2).get("id");
							menuPop.dismiss();
						}
					});

			menuPop = new PopupWindow(view, width,
					ViewGroup.LayoutParams.WRAP_CONTENT, false);
			// As an ARGB int, -1 is opaque white; setting a background lets outside touches
			// dismiss the popup.
			ColorDrawable dw = new ColorDrawable(-1);
			menuPop.setBackgroundDrawable(dw);
			menuPop.setOutsideTouchable(true);
			menuPop.update();
			menuPop.setFocusable(true);
			int[] location = new int[2];
			v.getLocationOnScreen(location);
			menuPop.showAsDropDown(v);
			break;
		case R.id.layout_start:
			if_start_time = true;
			// Both date fields share one managed dialog, which Activity creates once, so its
			// initial date is the day it was first shown.
			showDialog(SHOW_RENAME_DIALOG);
			break;
		case R.id.layout_fnish:
			if_start_time = false;
			showDialog(SHOW_RENAME_DIALOG);
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case SHOW_RENAME_DIALOG:
			calendar = Calendar.getInstance();
			dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker dp, int year, int month,
						int dayOfMonth) {
					try {
						SimpleDateFormat formatter = new SimpleDateFormat(
								"yyyy-MM-dd");
						// The picker's month is 0-based, so choosing the fourth month gives month
						// 3 and parses as "-4-"; the result is local midnight of that day.
						Date date = formatter.parse(year + "-" + (month + 1)
								+ "-" + dayOfMonth);

						// Seconds match the values loaded in onCreate and sent by Submit_ad. Since
						// today's midnight has already passed, today itself is rejected.
						long unixTime = date.getTime() / 1000;
						long currentTime = System.currentTimeMillis() / 1000;
						// only dates after the current moment are accepted
						if (unixTime > currentTime) {
							if (if_start_time) {
								start_time_long = unixTime;
								start_time.setText(year + "年" + (month + 1)
										+ "月" + dayOfMonth + "日");
							} else {
								finish_time_long = unixTime;
								finish_time.setText(year + "年" + (month + 1)
										+ "月" + dayOfMonth + "日");
							}
						} else {
							Toast.makeText(SubmitAdActivity.this,
									R.string.select_time_hint,
									Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						Toast.makeText(SubmitAdActivity.this,
								R.string.select_time_hint, Toast.LENGTH_SHORT)
								.show();
					}
				}
			}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
			break;
		}
		return dialog;
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message ends the pending submit: the spinner closes and the button is enabled
			// again, whatever the outcome.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			submit_ad.setEnabled(true);
			try {
				switch (msg.what) {
				// ad submit/edit response
				case NetInterface.Net_Submit_ad:
					int result = JsonGet.getInt((JSONObject) msg.obj, "result");
					// A positive result returns result code 1 to the caller and closes the form;
					// zero or negative goes to ShowError.
					if (result > 0) {
						setResult(1, new Intent());
						finish();
					} else {
						ShowError.error(SubmitAdActivity.this, result);
					}
					break;
				// 异常分类
				case NetInterface.Net_Exception_Error:
					Toast.makeText(SubmitAdActivity.this,
							R.string.str_error_network, Toast.LENGTH_SHORT)
							.show();
					break;
				case NetInterface.Net_Submit_Data_Error:
					Toast.makeText(SubmitAdActivity.this,
							R.string.str_error_net_submit, Toast.LENGTH_SHORT)
							.show();
					break;
				case NetInterface.Net_IO_Error:
					Toast.makeText(SubmitAdActivity.this,
							R.string.str_error_net_io, Toast.LENGTH_SHORT)
							.show();
					break;
				case NetInterface.Net_URL_Error:
					Toast.makeText(SubmitAdActivity.this,
							R.string.str_error_net_url, Toast.LENGTH_SHORT)
							.show();
					break;
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
				Toast.makeText(SubmitAdActivity.this,
						R.string.str_error_data_format, Toast.LENGTH_SHORT)
						.show();
			}
		}
	};

	Runnable Submit_ad = new Runnable() {
		@Override
		public void run() {
			// Collects the form under the keys the net call is given; paomaden_id is 0 unless the
			// form was loaded for editing.
			Map<String, String> datas = new HashMap<String, String>();
			datas.put("user_table_id",
					String.valueOf(SysApp.getMe().getUserInfo().UID));
			datas.put("title",
					add_title.getText().toString());
			datas.put("fan",
					add_content.getText().toString());
			datas.put("starttime", String.valueOf(start_time_long));
			datas.put("endtime", String.valueOf(finish_time_long));
			datas.put("paomaden_id", String.valueOf(paomaden_id));
			datas.put("estates_id", String.valueOf(Eid));
			// mNetObj was built with mHandler, whose handleMessage covers Net_Submit_ad and the
			// network error codes.
			mNetObj.Common(NetInterface.Net_Submit_ad, datas);
		}
	};

	/**
	 * Reads plotliat directly, so its rows follow the activity's list; item ids are just
	 * positions.
	 */
	public class PlotListAdapter extends BaseAdapter {

		private Context context;

		public PlotListAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return plotliat.size();
		}

		@Override
		public Object getItem(int i) {
			return plotliat.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder viewHolder = null;
			// Recycled rows keep their ViewHolder in the tag, so findViewById runs only when a row
			// is first inflated.
			if (view == null) {
				view = LayoutInflater.from(context).inflate(
						R.layout.view_plot_item, null);
				viewHolder = new ViewHolder();
				viewHolder.plot_name = (TextView) view
						.findViewById(R.id.plot_name);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			viewHolder.plot_name.setText(plotliat.get(i).get("name"));
			return view;
		}

		public class ViewHolder {
			TextView plot_name;
		}
	}
}
