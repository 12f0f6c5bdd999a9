/*
 * Signs a user in with a phone number and a one-time code sent by text or by voice. Button clicks
 * check the input and start NetInterface requests, each built with mHandler and a request kind
 * that handleMessage switches on. Every reply dismisses the progress dialog and re-enables buttons
 * before branching. A successful code request starts a one-second countdown, with iStep holding
 * the seconds left; both countdown runnables and the re-enable check share it. A successful login
 * stores the user's data and keys through SysApp, picks the next screen and opens it through
 * showActivety.
 */
package com.obtatra.spdkeyc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatra.spdkeyc.data.KeyObj;
import com.obtatra.spdkeyc.tools.CustomProgressDialog;
import com.obtatra.spdkeyc.tools.ExitApplication;
import com.obtatra.spdkeyc.tools.Information;
import com.obtatra.spdkeyc.tools.JsonGet;
import com.obtatra.spdkeyc.tools.NetInterface;
import com.obtatra.spdkeyc.tools.ShowError;
import com.obtatra.spdkeyc.tools.Validate;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
	
	private Context context;
	private EditText mPhoneView;
	private EditText mVerCodeView;
	private Button mVerCodeBnt;
	private Button Submitbutton;
	private CustomProgressDialog progressDialog;
	/**
	 * Screen chosen by the login reply; it must be set before showActivety is posted.
	 */
	private Intent mStarti;
	/**
	 * Seconds left on the running code countdown. Zero or below means no countdown is active, and
	 * handleMessage relies on that to decide whether the code buttons may be re-enabled.
	 */
	private int iStep = 0;
	private TextView voice_string;
	private LinearLayout voice_VerCode;
	
	/**
	 * Shows iStep, then decrements it, and reposts itself every second. Starting from 60 the label
	 * reads 60 down to 1. The run that shows 1 drops iStep to 0 and at once replaces the label
	 * with the normal text, makes the voice option visible and re-enables both buttons.
	 */
	private Runnable mRefreshVerCode = new Runnable() {
		public void run() {
			mVerCodeBnt.setText(String.format(
					getResources().getString(R.string.login_reget_vercode), iStep--));
			if (iStep > 0) {
				mHandler.postDelayed(this, 1000);
			} else {
				voice_VerCode.setVisibility(View.VISIBLE);
				mVerCodeBnt.setEnabled(true);
				voice_VerCode.setEnabled(true);
				mVerCodeBnt.setText(R.string.login_get_vercode);
			}
		}
	};
	
	/**
	 * Same countdown as mRefreshVerCode but on the voice label; it leaves the voice option's
	 * visibility unchanged.
	 */
	private Runnable mRefreshvoice = new Runnable() {
		public void run() {
			voice_string.setText(String.format(
					getResources().getString(R.string.login_reget_vercode), iStep--));
			if (iStep > 0) {
				mHandler.postDelayed(this, 1000);
			} else {
				mVerCodeBnt.setEnabled(true);
				voice_VerCode.setEnabled(true);
				voice_string.setText(R.string.login_get_voice);
			}
		}
	};
	
	/**
	 * Posted through mHandler, so the screen switch runs after handleMessage returns; finish
	 * closes the login screen once the next one is started.
	 */
	private Runnable showActivety = new Runnable() {
		
		@Override
		public void run() {
			startActivity(mStarti);
			finish();
		}
	};
	
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Runs for every reply, errors included. The code buttons stay disabled while a
			// countdown runs; the success branches below disable them again for theirs.
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			Submitbutton.setEnabled(true);
			if (iStep <= 0) {
				mVerCodeBnt.setEnabled(true);
				voice_VerCode.setEnabled(true);
			}
			switch(msg.what) {
			case NetInterface.Net_Exception_Error:
				Toast.makeText(LoginActivity.this, R.string.str_error_network,
						Toast.LENGTH_SHORT).show();
				break;
			case NetInterface.Net_IO_Error:
				Toast.makeText(LoginActivity.this, R.string.str_error_net_io,
						Toast.LENGTH_SHORT).show();
				break;
			case NetInterface.Net_URL_Error:
				Toast.makeText(LoginActivity.this, R.string.str_error_net_url,
						Toast.LENGTH_SHORT).show();
				break;
			case NetInterface.Net_Submit_Data_Error:
				Toast.makeText(LoginActivity.this, R.string.str_error_net_submit,
						Toast.LENGTH_SHORT).show();
				break;
			case NetInterface.Net_Accout_GetVerCode:
				JSONObject obj = (JSONObject)msg.obj;
				
				try {
					int result = JsonGet.getInt(obj, "result");
					// A result of zero or below is an error code passed to ShowError; above zero
					// means the code was sent.
					if(0 >= result)
					{
						mVerCodeBnt.setEnabled(true);
						voice_VerCode.setEnabled(true);
						ShowError.error(LoginActivity.this,result);
						break;
					}
					else
					{
						mVerCodeBnt.setEnabled(false);
						voice_VerCode.setEnabled(false);
						// Starts a 60-step countdown; the code buttons stay disabled until it
						// ends.
						iStep = 60;
						mHandler.post(mRefreshVerCode);
					}
				} catch (NumberFormatException e1) {
					mVerCodeBnt.setEnabled(true);
					Toast.makeText(LoginActivity.this, R.string.str_error_data_format,
							Toast.LENGTH_SHORT).show();
				}
				break;
			case NetInterface.Net_Accout_GetVoice:
				JSONObject obj_voice = (JSONObject)msg.obj;
				try {
					int result = JsonGet.getInt(obj_voice, "result");
					if(0 >= result)
					{
						Submitbutton.setEnabled(true);
						voice_VerCode.setEnabled(true);
						ShowError.error(LoginActivity.this,result);
						break;
					}
					else
					{
						mVerCodeBnt.setEnabled(false);
						voice_VerCode.setEnabled(false);
						iStep = 60;
						mHandler.post(mRefreshvoice);
					}
				} catch (NumberFormatException e1) {
					Submitbutton.setEnabled(true);
					voice_VerCode.setEnabled(true);
					Toast.makeText(LoginActivity.this, R.string.str_error_data_format,
							Toast.LENGTH_SHORT).show();
				}
				break;
				
			case NetInterface.Net_Accout_Login:
				JSONObject recRoot = (JSONObject) msg.obj;				
				try {
					int result = JsonGet.getInt(recRoot, "result");
					if (result <= 0) {
						ShowError.error(LoginActivity.this,result);
						break;
					}
					
					// Login succeeded: the user id, the phone and code stored on user info by
					// mLoginRun, and the use frequency are kept in memory and saved to config, so
					// onCreate can refill the fields next time.
					SysApp.getMe().getUserInfo().UID = JsonGet.getInt(recRoot,"user_table_id");
					SysApp.getMe().getConfig().saveData("UID", SysApp.getMe().getUserInfo().UID);
					SysApp.getMe().getConfig().saveData("Account", SysApp.getMe().getUserInfo().Account);
					SysApp.getMe().getConfig().saveData("PassWord", SysApp.getMe().getUserInfo().PassWord);
					
					SysApp.getMe().getUserInfo().frequency = JsonGet.getInt(recRoot,"Use_frequency");
					SysApp.getMe().getConfig().saveData("frequency", SysApp.getMe().getUserInfo().frequency);
					try {
						// A missing infos or backk array throws JSONException, which is only
						// printed: no screen opens, though the buttons were already re-enabled
						// above.
						JSONArray recData = recRoot.getJSONArray("infos");
						// Empties the in-memory key list before refilling it, so a repeated login
						// does not duplicate entries. Each entry gets a degree of 0 first, and the
						// saved Keys JSON includes that field.
						SysApp.getMe().KeyObjempty();
						for(int ii = 0 ;ii < recData.length(); ii++)
						{
							 recData.getJSONObject(ii).put("degree", 0);//初始化打分
						   SysApp.getMe().getKeyObjs().add(new KeyObj(recData.getJSONObject(ii)));
						}
						SysApp.getMe().getConfig().saveData("Keys", recData.toString());
						JSONArray backk = recRoot.getJSONArray("backk");
						
						// For each backk entry, counts the infos entries with the same estates_id.
						// If the entry's key_num is larger, the user goes to SelectActivity for
						// that estate and the method returns. Example: key_num 3 with two matching
						// infos gives 3 > 2, so SelectActivity opens with geteid set; with three
						// matches the loop moves to the next entry.
						for(int k = 0 ; k < backk.length(); k++)
						{
							int keynum = 0;
							for(int p = 0; p < recData.length(); p++)
							{
								if(backk.getJSONObject(k).getInt("estates_id") == recData.getJSONObject(p).getInt("estates_id"))
								{
									keynum++;
								}
							}
							if(backk.getJSONObject(k).getInt("key_num") > keynum)
							{
								SysApp.getMe().getUserInfo().geteid = backk.getJSONObject(k).getInt("estates_id");
								mStarti = new Intent(LoginActivity.this,
										SelectActivity.class);
								mHandler.post(showActivety);
								return;
							}
						}
	
						// Reached only when no backk entry has more keys than matching infos. The
						// next screen is PublicityActivity whether or not the package lookup
						// succeeds.
						try {
							PackageInfo info = getPackageManager().getPackageInfo(
									"com.obtatra.spdkeyc", 0);
							int versionCode = info.versionCode;
							// The newest version and its download address, for MineActivity's update entry.
							SysApp.getMe().getConfig().saveData("ifupdate", JsonGet.getInt(recRoot, "versionCode"));
							SysApp.getMe().getUserInfo().downloadUrl = JsonGet.getStr(recRoot, "downloadUrl");
							mStarti = new Intent(LoginActivity.this,
								PublicityActivity.class);
						} catch (PackageManager.NameNotFoundException e) {
							mStarti = new Intent(LoginActivity.this,
								PublicityActivity.class);
						}
						mHandler.post(showActivety);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (NumberFormatException e) {
					Toast.makeText(LoginActivity.this, R.string.str_error_data_format,
							Toast.LENGTH_SHORT).show();
				}
				
				
				break;

			}

		}
	};

	/**
	 * Started on a new thread from ButtonClick; it passes mHandler and the code-request kind that
	 * handleMessage switches on.
	 */
	Runnable mGetVerCode = new Runnable() {
		public void run() {
			String phone = mPhoneView.getText().toString();
			
			NetInterface net = new NetInterface(mHandler);
			net.GetVerCode(NetInterface.Net_Accout_GetVerCode, phone);
		}
	};

	/**
	 * Uses the same GetVerCode call with the voice request kind, so only the reply branch differs.
	 */
	Runnable mGetVoice = new Runnable() {
		public void run() {
			String phone = mPhoneView.getText().toString();
			
			NetInterface net = new NetInterface(mHandler);
			net.GetVerCode(NetInterface.Net_Accout_GetVoice, phone);
		}
	};
	
	/**
	 * Stores the phone and code on user info before the request so the login reply branch can save
	 * them. The extra map sends the device model, brand, CPU, memory and OS version with the
	 * login.
	 */
	Runnable mLoginRun = new Runnable() {
		public void run() {
			String phone = mPhoneView.getText().toString();
			String vercode = mVerCodeView.getText().toString();
			
			SysApp.getMe().getUserInfo().Account = phone;
			SysApp.getMe().getUserInfo().PassWord = vercode;
			
			NetInterface net = new NetInterface(mHandler);
			Map<String, String> datas = new HashMap<String,String>();
			
			datas.put("phone_modle",String.valueOf(Build.MODEL));//手机型号
			datas.put("brand",String.valueOf(Build.BRAND));
			datas.put("cpu_brand",String.valueOf(Information.getCpuInfo().trim()));
			datas.put("cpu_frequency",String.valueOf(Information.getMaxCpuFreq()));
			datas.put("memory",String.valueOf(Information.getTotalMemory(context)));//内存
			datas.put("System_version",String.valueOf(Build.VERSION.RELEASE));//手机系统版本
			
			net.Login(phone, vercode,datas);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		ExitApplication.getInstance().addActivity(this);
		context = getApplicationContext();
		mPhoneView = (EditText) findViewById(R.id.PhoneeditText);
		mVerCodeView = (EditText) findViewById(R.id.VerCodeeditText);
		mVerCodeBnt = (Button) findViewById(R.id.VerCodebutton);
		Submitbutton = (Button) findViewById(R.id.Submitbutton);
		progressDialog = CustomProgressDialog.createDialog(this);//初始化
		
		
		voice_string = (TextView)findViewById(R.id.voice_string);
		voice_VerCode = (LinearLayout)findViewById(R.id.voice_VerCode);
		
		TextView version_number = (TextView) findViewById(R.id.version_number);
		version_number.setText(String.format(
				getResources().getString(R.string.version_number), ShowError.getVersionName(this)));
		
		// Prefills the fields with the phone and code saved by the last successful login.
		String phone = SysApp.getMe().getConfig().getData("Account");
		mPhoneView.setText(phone);
		String vercode = SysApp.getMe().getConfig().getData("PassWord");
		mVerCodeView.setText(vercode);
	}

	/**
	 * Click handler for the three controls. Each case checks the phone number first and disables
	 * its controls until handleMessage re-enables them.
	 */
	public void ButtonClick(View v) {
		switch (v.getId()) {
		case R.id.VerCodebutton:
			if (!Validate.isMobileNO(mPhoneView.getText().toString())) {
				Toast.makeText(this, R.string.str_error_phone,
						Toast.LENGTH_SHORT).show();
				break;
			}
			mVerCodeBnt.setEnabled(false);
			voice_VerCode.setEnabled(false);
			new Thread(mGetVerCode).start();
			break;
		case R.id.Submitbutton:
			if (!Validate.isMobileNO(mPhoneView.getText().toString())) {
				Toast.makeText(this, R.string.str_error_phone,
						Toast.LENGTH_SHORT).show();
				break;
			}
			// Codes shorter than four characters are rejected before any request.
			if (mVerCodeView.getText().toString().length() < 4) {
				Toast.makeText(this, R.string.str_error_vercode,
						Toast.LENGTH_SHORT).show();
				break;
			}
			Submitbutton.setEnabled(false);
			progressDialog.setMessage(getResources().getString(R.string.str_login_sys));
			progressDialog.show();
			new Thread(mLoginRun).start();
			
			break;
		case R.id.voice_VerCode:
			if (!Validate.isMobileNO(mPhoneView.getText().toString())) {
				Toast.makeText(this, R.string.str_error_phone,
						Toast.LENGTH_SHORT).show();
				break;
			}
			mVerCodeBnt.setEnabled(false);
			voice_VerCode.setEnabled(false);
			// Unlike the other two requests, this one is posted to mHandler rather than started on
			// a new thread, so it runs on that handler's thread.
			mHandler.post(mGetVoice);
			break;
		}
	}

	/**
	 * Static, so every instance shares it. A first back press sets it, and a timer clears it 2000
	 * ms later.
	 */
	private static Boolean isExit = false;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Repeats from a held back key are ignored; only a fresh press counts.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			exitBy2Click();
		}
		return false;
	}
	/**
	 * 双击退出函数
	 */
	private void exitBy2Click() {
		// A second back press within two seconds of the first exits the app through
		// ExitApplication. Otherwise a hint is shown and the two-second window opens.
		if(isExit == false){
			isExit = true; 
			Toast.makeText(this,
			getResources().getString(R.string.quit_app), Toast.LENGTH_SHORT).show();
			Timer tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false; 
				}
			}, 2000); 
		}else{
			ExitApplication.getInstance().exit();
		}
	}
}
