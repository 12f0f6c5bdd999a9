/*
 * Handles broadcasts from the push SDK, which deliver either a message payload or this device's
 * client id. Payload types 1 to 3 trigger a background re-login that refreshes the key list. Types
 * 4 and 5 merge a message into the stored inbox, and type 4 also opens AdvicesActivity. A client
 * id is uploaded with the stored account and UID, and tags are registered for the user's keys. The
 * runnables and network replies share state through mHandler, the instance fields and SysApp's
 * config and user info.
 */
package com.obtatra.spdkeyc.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.igexin.sdk.PushManager;
import com.igexin.sdk.Tag;
import com.obtatra.spdkeyc.R;
import com.obtatra.spdkeyc.SysApp;
import com.obtatra.spdkeyc.auxiliary.AdvicesActivity;
import com.obtatra.spdkeyc.data.KeyObj;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushDemoReceiver extends BroadcastReceiver {

	public static StringBuilder payloadData = new StringBuilder();
	private Context context;
	/**
	 * Rebuilt on every onReceive with mHandler, so its network replies arrive in
	 * mHandler.handleMessage.
	 */
	private NetInterface mNetObj;
	/**
	 * Client id from the latest 10002 broadcast. Submit_Pushid uploads it, and the reply handler
	 * stores it only after the server accepts it.
	 */
	private String Pushid = "";
	/**
	 * Blocks a second upload while one is pending. Any handler message resets it to false, and a
	 * successful Net_Submit_Pushid reply sets it back to true.
	 */
	private boolean whether_commit = false;

	/**
	 * Action of the broadcast sent once the key list has been reloaded after login.
	 */
	private final String ACTION_NAME = "update_key";

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();

		mNetObj = new NetInterface(mHandler);

		this.context = context;
		switch (bundle.getInt("action")) {

		case 10001:
			// 获取透传数据
			byte[] payload = bundle.getByteArray("payload");

			String taskid = bundle.getString("taskid");
			String messageid = bundle.getString("messageid");

			// 第三方回执调用接口
			boolean result = PushManager.getInstance().sendFeedbackMessage(
					context, taskid, messageid, 90001);
			System.out.println("第三方回执接口调用" + (result ? "成功" : "失败"));

			if (payload != null) {
				// new String(byte[]) decodes with the platform default charset; the text must be a
				// JSON object with an integer "data_typ".
				String data = new String(payload);

				try {
					JSONObject recdata = new JSONObject(data);
					// Types 1, 2 and 3 are handled the same way: log in again so the key list is
					// reloaded. Unlisted types are ignored.
					switch (recdata.getInt("data_typ")) {
					case 1:
						mHandler.post(mLoginRun);
						break;
					case 2:
						mHandler.post(mLoginRun);
						break;
					case 3:
						mHandler.post(mLoginRun);
						break;
					case 4:
						// 获取messages
						String mInform = SysApp.getMe().getConfig()
								.getData("mInform");
						// An empty saved value keeps whatever inbox is already in memory;
						// otherwise the saved JSON replaces it.
						if (!mInform.equals("")) {
							SysApp.getMe().getUserInfo().mInformJSONs = new JSONArray(
									mInform);
						}

						boolean if_exist = false;

						// Messages are matched by integer "id", so a push repeated with the same
						// id is stored only once.
						for (int mwu = 0; mwu < SysApp.getMe().getUserInfo().mInformJSONs
								.length(); mwu++) {
							if (SysApp.getMe().getUserInfo().mInformJSONs
									.getJSONObject(mwu).getInt("id") == recdata
									.getInt("id")) {
								if_exist = true;
								break;
							}
						}

						// The whole payload object is appended to the inbox, then the new-message
						// flag is set to 1 and both are persisted.
						if (!if_exist) {
							SysApp.getMe().getUserInfo().mInformJSONs
									.put(recdata);
							SysApp.getMe()
									.getConfig()
									.saveData(
											"mInform",
											SysApp.getMe().getUserInfo().mInformJSONs
													.toString());
							SysApp.getMe().getUserInfo().if_new_message = 1;
							SysApp.getMe()
									.getConfig()
									.saveData(
											"if_new_message",
											SysApp.getMe().getUserInfo().if_new_message
													+ "");

						}
						// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
						// receiver's non-activity context. The screen opens even when the message
						// was a duplicate.
						Intent intent1 = new Intent(context,
								AdvicesActivity.class);

						intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent1);
						break;

					// Same merge as type 4, but no screen is opened.
					case 5:
						// 获取messages
						String mInform2 = SysApp.getMe().getConfig()
								.getData("mInform");
						if (!mInform2.equals("")) {
							SysApp.getMe().getUserInfo().mInformJSONs = new JSONArray(
									mInform2);
						}

						boolean if_exist2 = false;

						for (int mwu = 0; mwu < SysApp.getMe().getUserInfo().mInformJSONs
								.length(); mwu++) {
							if (SysApp.getMe().getUserInfo().mInformJSONs
									.getJSONObject(mwu).getInt("id") == recdata
									.getInt("id")) {
								if_exist2 = true;
								break;
							}
						}

						if (!if_exist2) {
							SysApp.getMe().getUserInfo().mInformJSONs
									.put(recdata);
							SysApp.getMe()
									.getConfig()
									.saveData(
											"mInform",
											SysApp.getMe().getUserInfo().mInformJSONs
													.toString());
							SysApp.getMe().getUserInfo().if_new_message = 1;
							SysApp.getMe()
									.getConfig()
									.saveData(
											"if_new_message",
											SysApp.getMe().getUserInfo().if_new_message
													+ "");

						}
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			break;

		case 10002:
			// 获取ClientID(CID)，与当前用户帐号关联后上传到服务器

			final String UID_str = SysApp.getMe().getConfig().getData("UID");
			Pushid = bundle.getString("clientid");

			// Uploads only when a user is logged in, meaning a UID is saved, and no upload is
			// pending.
			if (!this.whether_commit && !UID_str.equals("")) {
				this.whether_commit = true;
				// Removing any queued upload first keeps at most one Submit_Pushid pending on this
				// handler. It runs 1000 ms later.
				mHandler.removeCallbacks(Submit_Pushid);
				mHandler.postDelayed(Submit_Pushid, 1 * 1000L);
				addTag();
			}

			break;
		case 10007:

			bundle.getBoolean("onlineState");

			break;

		case 10009:
			bundle.getString("sn");

			// 设置标签的结果码只解析，不做处理
			Integer.valueOf(bundle.getString("code"));
			break;

		default:

			break;
		}
	}

	//设置个推标签
		private void addTag(){
			ArrayList<String> list_tag = new ArrayList<String>();

			// Each key adds its EID as a tag, and building keys (BuildID not 0) also add
			// "EID+BuildID". For example, keys (EID 5, BuildID 0) and (EID 5, BuildID 12) give
			// tags "5" and "5+12"; contains() skips duplicates.
			for (int k = 0; k < SysApp.getMe().getKeyObjs().size(); k++) {
				if (!list_tag
						.contains(SysApp.getMe().getKeyObjs().get(k).EID + ""))
					list_tag.add(SysApp.getMe().getKeyObjs().get(k).EID + "");

				if (SysApp.getMe().getKeyObjs().get(k).BuildID != 0) { // 楼栋钥匙
					if (!list_tag.contains(SysApp.getMe().getKeyObjs().get(k).EID
							+ "+" + SysApp.getMe().getKeyObjs().get(k).BuildID))
						list_tag.add(SysApp.getMe().getKeyObjs().get(k).EID
								+ "+" + SysApp.getMe().getKeyObjs().get(k).BuildID);
				}
			}

			String list_tag_str = list_tag.toString();
			// The list's toString, e.g. "[5, 5+12]", is compared with the saved string, so tags
			// are sent to the SDK only when the set or its order changed.
			if (!list_tag_str.equals(SysApp.getMe().getConfig().getData("list_tag_str"))) {
				
				SysApp.getMe().getUserInfo().list_tag_str=list_tag_str;
				SysApp.getMe().getConfig().saveData("list_tag_str",SysApp.getMe().getUserInfo().list_tag_str);
				
				Tag[] tagParam = new Tag[list_tag.size()];
				for (int i = 0; i < list_tag.size(); i++) {
					Tag t = new Tag();
					t.setName(list_tag.get(i));
					tagParam[i] = t;
				}
				// With no keys nothing is sent to the SDK, but the empty "[]" string is still
				// saved.
				if (tagParam.length != 0) {
					PushManager.getInstance().setTag(this.context, tagParam, System.currentTimeMillis()+"");
				}
			}

		}
	

	Runnable mLoginRun = new Runnable() {

		@Override
		public void run() {
			// The stored account and password are copied into user info so the login reply handler
			// can save them again.
			String phone = SysApp.getMe().getConfig().getData("Account");
			String vercode = SysApp.getMe().getConfig().getData("PassWord");

			String eset_timestr = SysApp.getMe().getConfig()
					.getData("eset_time");

			SysApp.getMe().getUserInfo().Account = phone;
			SysApp.getMe().getUserInfo().PassWord = vercode;

			// A missing or non-numeric saved eset_time becomes 0.
			try {
				SysApp.getMe().getUserInfo().eset_time = Long
						.parseLong(eset_timestr);
			} catch (Exception e) {
				SysApp.getMe().getUserInfo().eset_time = 0;
			}

			// Device details sent with the login request: model, brand, CPU name and maximum
			// frequency, total memory and OS release.
			Map<String, String> datas = new HashMap<String, String>();
			datas.put("phone_modle", String.valueOf(Build.MODEL)); // 手机型号
			datas.put("brand", String.valueOf(Build.BRAND)); // 手机品牌
			datas.put("cpu_brand", String.valueOf(Information.getCpuInfo()
					.trim())); // CPU品牌
			datas.put("cpu_frequency", String.valueOf(Information
					.getMaxCpuFreq())); // CPU频率
			datas.put("memory",
					String.valueOf(Information.getTotalMemory(context)));
			datas.put("System_version", String.valueOf(Build.VERSION.RELEASE));

			mNetObj.Login(phone, vercode, datas);
		}
	};


	Runnable Submit_Pushid = new Runnable() {

		@Override
		public void run() {
			String phone = SysApp.getMe().getConfig().getData("Account");

			String UID = SysApp.getMe().getConfig().getData("UID");

			// The user info copy is reloaded from the last accepted client id, while the request
			// sends the newer field Pushid.
			SysApp.getMe().getUserInfo().Pushid = SysApp.getMe().getConfig()
					.getData("Pushid");

			// Any empty value cancels the upload; whether_commit then stays true until some
			// handler message arrives.
			if (phone.equals("") || Pushid.equals("") || UID.equals("")) {
				return;
			}

			Map<String, String> datas = new HashMap<String, String>();
			datas.put("user_table_id", UID);
			datas.put("phone", phone);
			datas.put("push_id", Pushid);

			mNetObj.Common(NetInterface.Net_Submit_Pushid, datas);
		}
	};

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs first for every message type, so both errors and replies allow the next
			// client-id upload.
			whether_commit = false;
			try {
				switch (msg.what) {

				case NetInterface.Net_Accout_Login: {// 回复：登录
					JSONObject recRoot = (JSONObject) msg.obj;
					// 判断函数是否正常运行并回复
					if (JsonGet.getInt(recRoot, "result") > 0) {

						try {
							SysApp.getMe().getUserInfo().UID = JsonGet.getInt(
									recRoot, "user_table_id");
							JSONArray recData = recRoot
									.getJSONArray("infos");
							SysApp.getMe().getUserInfo().frequency = JsonGet
									.getInt(recRoot, "Use_frequency");

							// 钥匙使用频率
							SysApp.getMe().getConfig()
									.saveData("frequency",
											SysApp.getMe().getUserInfo().frequency);

							SysApp.getMe().getConfig()
									.saveData("UID", SysApp.getMe().getUserInfo().UID);

							SysApp.getMe()
									.getConfig()
									.saveData("Account",
											SysApp.getMe().getUserInfo().Account);
							SysApp.getMe()
									.getConfig()
									.saveData("PassWord",
											SysApp.getMe().getUserInfo().PassWord);

							// Elapsed seconds since the last sync. If eset_time is non-zero the
							// branch always runs. If it is 0, the elapsed value is the full epoch
							// seconds, well above 86400, so it is skipped.
							long sync_time = SysApp.getMe().getUserInfo().eset_time;
							long sync_timeing = System.currentTimeMillis() / 1000
									- sync_time;

							// 把本地记录的钥匙使用次数带到新的钥匙列表里
							if ((sync_time != 0) || (sync_timeing < 24 * 3600)) {
								for (int i = 0; i < recData.length(); i++) {
									// Each new key starts with degree 0 and inherits the local use
									// count of the old key with the same ID.
									recData.getJSONObject(i).put("degree", 0);

									for (int k = 0; k < SysApp.getMe()
											.getKeyObjs().size(); k++) {
										if (recData.getJSONObject(i).getInt(
												"key_id") == SysApp.getMe()
												.getKeyObjs().get(k).ID) {
											recData.getJSONObject(i).put(
													"degree",
													SysApp.getMe().getKeyObjs()
															.get(k).degree);
										}
									}
								}

								// Stored in seconds, the same unit used for the elapsed-time check
								// above.
								SysApp.getMe().getUserInfo().eset_time = System
										.currentTimeMillis() / 1000;

								SysApp.getMe()
										.getConfig()
										.saveData(
												"eset_time",
												SysApp.getMe().getUserInfo().eset_time
														+ "");
							}

							// 钥匙按照使用频率排号
							SysApp.getMe().getUserInfo().mKeyJSONs = Encrypt
									.sortJsonArrayByDate(recData, "degree");
							SysApp.getMe()
									.getConfig()
									.saveData("Keys",
											SysApp.getMe().getUserInfo().mKeyJSONs
													.toString());

							// The in-memory key objects are rebuilt from recData in the server's
							// order after the sorted array is saved.
							SysApp.getMe().KeyObjempty();// 清空钥匙队列
							for (int j = 0; j < recData.length(); j++) {
								SysApp.getMe()
										.getKeyObjs()
										.add(new KeyObj(
												(JSONObject) recData.get(j)));

							}

							// Tells listeners registered for "update_key" that the keys changed;
							// context is the one saved by the latest onReceive.
							Intent intent = new Intent();
							intent.setAction(ACTION_NAME);
							context.sendBroadcast(intent);

						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
					break;

				}
				case NetInterface.Net_Submit_Pushid: {
					JSONObject recRoot = (JSONObject) msg.obj;
					// 判断函数是否正常运行并回复
					if (JsonGet.getInt(recRoot, "result") > 0) {
						// Copies the field's client id only after the server accepts it, so the
						// next upload's check reads it from config.
						SysApp.getMe().getUserInfo().Pushid = Pushid;

						SysApp.getMe()
								.getConfig()
								.saveData("Pushid",
										SysApp.getMe().getUserInfo().Pushid);

						whether_commit = true;

					}

					break;
				}
				// Network failures show a toast only; a NumberFormatException raised while reading
				// a reply shows the data-format toast.
				case NetInterface.Net_Exception_Error:
					Toast.makeText(context, R.string.str_error_network,
							Toast.LENGTH_SHORT).show();
					break;
				case NetInterface.Net_Submit_Data_Error:
					Toast.makeText(context, R.string.str_error_net_submit,
							Toast.LENGTH_SHORT).show();
					break;
				case NetInterface.Net_IO_Error:
					Toast.makeText(context, R.string.str_error_net_io,
							Toast.LENGTH_SHORT).show();
					break;
				case NetInterface.Net_URL_Error:
					Toast.makeText(context, R.string.str_error_net_url,
							Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
				Toast.makeText(context, R.string.str_error_data_format,
						Toast.LENGTH_SHORT).show();
			}
		}
	};
}
