/*
 * Shares the key picked by position from SysApp's key list, either straight to an account (phone
 * number plus name) or as a link sent by SMS, WeChat or QQ. ButtonClick checks the input and the
 * key's fenshu and yongjiu counters, sets the shared state (Type, key_type, is_qq_share), then
 * posts one of two request Runnables. NetInterface reports back through mHandler, whose
 * handleMessage either records the share and finishes, or takes the returned link and hands it to
 * the chosen channel. Contact picking returns through onActivityResult, where the if_* flags set
 * before the picker opened choose which field gets the number. A content observer on the SMS
 * provider is registered in onCreate and removed in onDestroy; it finishes the screen once the
 * messaging app has been opened.
 */
package com.obtatra.spdkeyc.auxiliary;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatra.spdkeyc.R;
import com.obtatra.spdkeyc.SysApp;
import com.obtatra.spdkeyc.data.KeyObj;
import com.obtatra.spdkeyc.tools.CustomProgressDialog;
import com.obtatra.spdkeyc.tools.ExitApplication;
import com.obtatra.spdkeyc.tools.JsonGet;
import com.obtatra.spdkeyc.tools.NetInterface;
import com.obtatra.spdkeyc.tools.ShowError;
import com.obtatra.spdkeyc.tools.ThreadManager;
import com.obtatra.spdkeyc.tools.Validate;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class ShareKeyActivity  extends  Activity{

	private CustomProgressDialog progressDialog=null;
	private EditText phone_number=null;
	private EditText phone_number_note=null;
	private EditText phone_number_wx=null;
	private EditText phone_number_qq=null;
	private EditText namestr=null;
	private LinearLayout Submitbutton;
	private LinearLayout Submitbutton_time;
	private LinearLayout share_account;
	
	private LinearLayout is_show_layout;//折叠显示
	private LinearLayout is_show_layout_note;//按条折叠显示
	private LinearLayout is_show_layout_wx;//微信折叠显示
	private LinearLayout is_show_layout_qq;//QQ折叠显示
	
	private ImageView is_show_img;//箭头
	private ImageView is_show_img_note;//箭头
	private ImageView is_show_img_wx;//箭头
	private ImageView is_show_img_qq;//箭头
	
	private boolean is_Click=false;
	/**
	 * Expanded state of the account, SMS, WeChat and QQ sections; each starts false to match the
	 * GONE layouts set in onCreate and flips on every header click.
	 */
	private boolean is_show=false;
	private boolean is_note=false;
	private boolean is_wx=false;
	private boolean is_qq=false;
	/**
	 * Set only by sendSmsWithBody; the SMS observer finishes the screen only after this is true.
	 */
	private boolean is_sms_open=false;
	/**
	 * Chooses the branch in handleMessage once a link arrives: true only after shareqq_commit,
	 * otherwise SMS or WeChat by Type.
	 */
	private boolean is_qq_share=false;
	
	
	/**
	 * Taken in onCreate from SysApp's key list; every request and share text reads its ids and
	 * names.
	 */
	private KeyObj  currentkey=null;
	/**
	 * 0 for the timed button, 1 for the permanent one; ShareKey turns 0 into jietime "1" and 1
	 * into jietime "0".
	 */
	private int key_type=0;
	/**
	 * 1 = SMS, 2 = WeChat, 3 = QQ; picks which phone field Getencrypt sends and is sent as "type".
	 */
	private int Type=0;
	private NetInterface mNetObj;

	/**
	 * Each contact-picker button sets one of these four to a nonzero value (note 2, wx 4, qq 3,
	 * phone 1) and clears the rest, so onActivityResult knows which field to fill.
	 */
	private int if_note=0;
	private int if_wx=0;
	private int if_qq=0;
	private int if_phone=0;
	
	private PendingIntent sentPI ;
	private ContentObserver mContentObserver;
	
	/**
	 * WeChat app id passed to createWXAPI and registerApp in onCreate.
	 */
	private final String APP_ID="YOUR_WECHAT_APP_ID";
	private IWXAPI api;
	private Tencent mTencent;
	/**
	 * Sent to QQ as req_type; the value 5 changes the params QQshare builds and makes onCancel
	 * keep the screen open.
	 */
	private int shareType = 1;
	private String mAppid="YOUR_QQ_APP_ID";
	/**
	 * Passed to QQ unchanged as "cflag".
	 */
	private int mExtarFlag = 0x00;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sharekey);
		// Registers with ExitApplication's shared list, so a global exit can close this screen
		// too.
		ExitApplication.getInstance().addActivity(this);
		// Missing "position" falls back to 0, so the key list must hold that index or get()
		// throws.
		int key_position = getIntent().getIntExtra("position", 0);
		currentkey=SysApp.getMe().getKeyObjs().get(key_position);
		TextView layout_name=(TextView)findViewById(R.id.layout_name);
		layout_name.setText(currentkey.EstateName+currentkey.BuildName);
		
		phone_number=(EditText)findViewById(R.id.phone_number);
		phone_number_note=(EditText)findViewById(R.id.phone_number_note);
		phone_number_wx=(EditText)findViewById(R.id.phone_number_wx);
		phone_number_qq=(EditText)findViewById(R.id.phone_number_qq);
		namestr=(EditText)findViewById(R.id.namestr);
		Submitbutton=(LinearLayout)findViewById(R.id.Submitbutton);
		Submitbutton_time=(LinearLayout)findViewById(R.id.Submitbutton_time);
		share_account=(LinearLayout)findViewById(R.id.share_account);
		
		is_show_layout=(LinearLayout)findViewById(R.id.is_show_layout);
		is_show_layout_note=(LinearLayout)findViewById(R.id.is_show_layout_note);
		is_show_layout_wx=(LinearLayout)findViewById(R.id.is_show_layout_wx);
		is_show_layout_qq=(LinearLayout)findViewById(R.id.is_show_layout_qq);
		
		is_show_img=(ImageView)findViewById(R.id.is_show_img);
		is_show_img_note=(ImageView)findViewById(R.id.is_show_img_note);
		is_show_img_wx=(ImageView)findViewById(R.id.is_show_img_wx);
		is_show_img_qq=(ImageView)findViewById(R.id.is_show_img_qq);
		is_show_img_note=(ImageView)findViewById(R.id.is_show_img_note);
		
		// NetInterface is given mHandler, so every reply, success or failure, comes back through
		// handleMessage below.
		mNetObj=new NetInterface(mHandler);
		progressDialog = CustomProgressDialog.createDialog(this);
		
		is_show_layout.setVisibility(LinearLayout.GONE);
		is_show_layout_note.setVisibility(LinearLayout.GONE);
		is_show_layout_wx.setVisibility(LinearLayout.GONE);
		is_show_layout_qq.setVisibility(LinearLayout.GONE);
		// Both share clients are made here, before any click, because QQshare and WXshare use them
		// with no null setup of their own.
		mTencent = Tencent.createInstance(mAppid, this);
		
		api = WXAPIFactory.createWXAPI(this, APP_ID);
		api.registerApp(APP_ID);
		//监听短信变化
		registerContentObserver();
	}
	

	/**
	 * Passed to shareToQQ and to onActivityResultData; completion and error always close with
	 * result 1, and a cancel closes too unless shareType is 5.
	 */
	IUiListener qqShareListener = new IUiListener() {
		@Override
		public void onCancel() {
			if (shareType != 5) {
				//分享取消
				close();
			}
		}
		@Override
		public void onComplete(Object response) { 
			//分享成功
			close();
		}
		@Override
		public void onError(UiError e) {
			//分享失败
			close();
		}
	};
	
	
	
	
	// 分享钥匙给账号
	Runnable ShareKey=new Runnable(){
		@Override
		public void run() {
			// Form for a direct share to an account; phone and getkey_pan are read from the fields
			// ButtonClick has just checked, and customer_keys_id takes the key's contact_id.
			Map<String,String> datas=new HashMap<String,String>();
			datas.put("user_table_id", String.valueOf(SysApp.getMe().getUserInfo().UID));
			datas.put("customer_id", String.valueOf(currentkey.customer_id));
			datas.put("customer_keys_id", String.valueOf(currentkey.contact_id));
			datas.put("phone", phone_number.getText().toString());
			datas.put("estate_account_id", String.valueOf(currentkey.EID));
			datas.put("getkey_pan", namestr.getText().toString());
			if (key_type == 0) {
				datas.put("jietime", String.valueOf(1));
			}
			else {
				datas.put("jietime", String.valueOf(0));
			}
			// The reply is delivered to mHandler as Net_Client_Addkey.
			mNetObj.Common(NetInterface.Net_Client_Addkey, datas);
		}
    };
    // 获取分享链接
    Runnable Getencrypt=new Runnable(){
		@Override
		public void run() {
			// Asks the server for a share link; "time" is whole Unix seconds, e.g. 1234567890 ms
			// gives "1234567".
			Map<String,String> para=new HashMap<String,String>();
			para.put("cid", String.valueOf(SysApp.getMe().getUserInfo().UID));
			para.put("yid",String.valueOf(currentkey.customer_id));
			para.put("did",String.valueOf(currentkey.ID));
			para.put("time",String.valueOf(System.currentTimeMillis() / 1000));
			para.put("user_table_id", String.valueOf(SysApp.getMe().getUserInfo().UID));
			para.put("customer_id", String.valueOf(currentkey.customer_id));
			
			// Only the field matching Type is sent as "phone"; a Type outside 1 to 3 sends no
			// phone at all.
			if (Type==1) {
				para.put("phone", phone_number_note.getText().toString());
			}
			if (Type==2) {
				para.put("phone", phone_number_wx.getText().toString());
			}
			if (Type==3) {
				para.put("phone", phone_number_qq.getText().toString());
			}
			para.put("estates_id", String.valueOf(currentkey.EID));
			para.put("type", String.valueOf(Type));
			// The reply is delivered to mHandler as Net_Get_enciphered_data.
			mNetObj.Common(NetInterface.Net_Get_enciphered_data, para);
		}
    };

	/**
	 * 网络请求结果处理Handler.
	 */
	Handler mHandler = new Handler() {

		/**
		 * Called when the worker thread sends a message to the queue
		 * 
		 * @param msg
		 *            the message that was handled
		 */
		public void handleMessage(Message msg) {
			// Runs first for every message, errors included, so the dialog closes and both submit
			// buttons come back whatever the outcome.
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			Submitbutton.setEnabled(true);
			Submitbutton_time.setEnabled(true);
			JSONObject resRoot;
			
			int result;
			try {
				switch (msg.what) {
				case NetInterface.Net_Client_Addkey:
					resRoot = (JSONObject) msg.obj;
					result =JsonGet.getInt(resRoot, "result");
					// A positive "result" means success; any other value is handed to ShowError to
					// pick a message.
					if(result>0){
						JSONObject Dataobj;
						try {
							// "infos" holds a JSON string that is parsed again here; a
							// JSONException is swallowed, so the success toast and finish still
							// happen.
							Dataobj = new JSONObject(JsonGet.getStr(resRoot, "infos"));
							// The static keys_list is appended only when it already exists; a null
							// list just skips the record.
							if(ShareKeysActivity.keys_list!=null){
								//记录当前分享的钥匙
								JSONObject keyjson=new JSONObject();
								keyjson.put("customer_keys_id", JsonGet.getStr(Dataobj, "customer_keys_id"));
								keyjson.put("getkey_pan", namestr.getText().toString());
								keyjson.put("phone", phone_number.getText().toString());
								ShareKeysActivity.keys_list.put(keyjson);
							}
						} catch (JSONException e) {
						}
						Toast.makeText(ShareKeyActivity.this, R.string.share_succeed_string, Toast.LENGTH_SHORT).show();
						
						Intent resultIntent1 = new Intent();
						// Result code 1 is the same code close() returns from the link-sharing
						// paths.
						setResult(1, resultIntent1);
						finish();
					}else{
						ShowError.error(ShareKeyActivity.this,result);
					}
					break;
				
				case NetInterface.Net_Get_enciphered_data:
				
					resRoot = (JSONObject) msg.obj;
					result =JsonGet.getInt(resRoot, "result");
					if(result>0){
						try {
							// urlstr and time_minute must be set before structure_data and the
							// share methods run, since all of them read these fields.
							urlstr = JsonGet.getStr(resRoot, "back");
				            time_minute=JsonGet.getInt(resRoot, "fen_time");
				            if(is_qq_share==true){
				            	structure_data();
				            	QQshare();
				            }else{
				            	structure_data();
				            	// Within the non-QQ branch, Type 1 opens the SMS app; any other
				            	// Type goes to WeChat.
				            	if (Type==1) {
				            		sendSmsWithBody(phone_number_note.getText().toString());
								}else{
									WXshare();
								}
				            }
						} catch (Exception e) {
							// Any exception while building or sending the share ends here with the
							// note_string toast, and the screen stays open.
							Toast.makeText(ShareKeyActivity.this, R.string.note_string, Toast.LENGTH_SHORT).show();
						}
						
					}else{
						ShowError.error(ShareKeyActivity.this,result);
					}
					break;
				
				
				// Transport failures only toast; the dialog was already dismissed and the buttons
				// re-enabled above.
				case NetInterface.Net_Exception_Error:
					Toast.makeText(ShareKeyActivity.this, R.string.str_error_network, Toast.LENGTH_SHORT).show();
					break;
				case NetInterface.Net_IO_Error:
					Toast.makeText(ShareKeyActivity.this, R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
					break;
				case NetInterface.Net_Submit_Data_Error:
					Toast.makeText(ShareKeyActivity.this, R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
					break;
				case NetInterface.Net_URL_Error:
					Toast.makeText(ShareKeyActivity.this, R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
					break;
				}
				
			} catch (NumberFormatException e) {
				// A NumberFormatException from the JsonGet reads lands here, e.g. a non-numeric
				// "result".
				Toast.makeText(ShareKeyActivity.this, R.string.str_error_data_format, Toast.LENGTH_SHORT).show();
			}
		}
	};

	
	
	/**
	 * One click handler for all views, dispatched by view id.
	 */
	public void ButtonClick(View v){
		switch (v.getId())
		{
			case R.id.return_bt:
				finish();break;
			case R.id.share_account:
				// The account section opens only if shares remain (fenshu > 0) or yongjiu is
				// nonzero; fenshu 0 with yongjiu 0 shows can_share and returns.
				if(currentkey.fenshu<=0){
					if(currentkey.yongjiu==0){
						Toast.makeText(ShareKeyActivity.this, R.string.can_share, Toast.LENGTH_SHORT).show();
						return;
					}
				}
				if (is_show==true) {
					is_show=is_show?false:true;
					is_show_img.setImageDrawable(getResources().getDrawable(R.drawable.pull_down));
					is_show_layout.setVisibility(LinearLayout.GONE);
				}else{
					is_show=is_show?false:true;
					is_show_img.setImageDrawable(getResources().getDrawable(R.drawable.pull_upward));
					is_show_layout.setVisibility(LinearLayout.VISIBLE);
				}
				break;
			case R.id.getlinkman:
				if_phone=1;
				if_note=0;
				if_wx=0;
				if_qq=0;
				Intent intent = new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);  
	            startActivityForResult(intent, 0);
				break;
			case R.id.Submitbutton_time:
				// A valid mobile number and a non-empty name are both required before either
				// account share.
				if(!Validate.isMobileNO(phone_number.getText().toString())||(namestr.getText().toString().equals(""))){
					Toast.makeText(ShareKeyActivity.this, R.string.full_data,
							Toast.LENGTH_SHORT).show();
					return;
				}
				// Timed sharing uses up fenshu, so it needs fenshu > 0 whatever yongjiu holds.
				if(currentkey.fenshu<=0){
					Toast.makeText(ShareKeyActivity.this, R.string.can_share, Toast.LENGTH_SHORT).show();
					return;
				}
				is_qq_share=false;
				key_type=0;
				// post queues ShareKey on mHandler's looper, so it runs after this click returns;
				// the button stays disabled until handleMessage re-enables it.
				mHandler.post(ShareKey);
				Submitbutton_time.setEnabled(false);
				progressDialog.setMessage(getResources().getString(R.string.string_share_key));
				progressDialog.show();
				break;
			case R.id.Submitbutton:
				if(!Validate.isMobileNO(phone_number.getText().toString())||(namestr.getText().toString().equals(""))){
					Toast.makeText(ShareKeyActivity.this, R.string.full_data,
							Toast.LENGTH_SHORT).show();
					return;
				}
				// Permanent sharing needs yongjiu exactly 1; fenshu is not checked on this path.
				if(currentkey.yongjiu==1){
					is_qq_share=false;
					key_type=1;
					mHandler.post(ShareKey);
					Submitbutton.setEnabled(false);
					progressDialog.setMessage(getResources().getString(R.string.string_share_key));
					progressDialog.show();
				}else{
					Toast.makeText(ShareKeyActivity.this, R.string.can_share, Toast.LENGTH_SHORT).show();
					return;
				}
				break;
			//分享短信
			case R.id.share_account_note:
				if(currentkey.fenshu<=0){
					Toast.makeText(ShareKeyActivity.this, R.string.can_share, Toast.LENGTH_SHORT).show();
					return;
				}
				// The arrow and visibility follow the old value of is_note, which is flipped only
				// afterwards.
				if (is_note==true) {
					is_show_img_note.setImageDrawable(getResources().getDrawable(R.drawable.pull_down));
					is_show_layout_note.setVisibility(LinearLayout.GONE);
				}else{
					is_show_img_note.setImageDrawable(getResources().getDrawable(R.drawable.pull_upward));
					is_show_layout_note.setVisibility(LinearLayout.VISIBLE);
				}
				is_note=is_note?false:true;
				break;
				
			//获取电话
			case R.id.getlinkman_note:
				if_note=2;
				if_wx=0;
				if_qq=0;
				if_phone=0;
				// All pickers use request code 0; only the if_* flags set just above tell the
				// results apart.
				Intent getlink_note = new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);  
	            startActivityForResult(getlink_note, 0);
	            break;
	            
	        //提交
			case R.id.Submitbutton_time_note:
				// Unlike the account buttons, the link shares need only a valid number, not a
				// name.
				if(currentkey.fenshu<=0){
					Toast.makeText(ShareKeyActivity.this, R.string.can_share, Toast.LENGTH_SHORT).show();
					return;
				}
				if(!Validate.isMobileNO(phone_number_note.getText().toString())){
					Toast.makeText(ShareKeyActivity.this, R.string.str_error_phone,
							Toast.LENGTH_SHORT).show();
					return;
				}
				is_qq_share=false;
				progressDialog.setMessage(getResources().getString(R.string.call_phone_share));
				progressDialog.show();
				// Type must be set before the post, since Getencrypt reads it only when it runs
				// later.
				Type=1;
				mHandler.post(Getencrypt);
			
				
				break;
				
				
			case R.id.share_account_wx:
				if(currentkey.fenshu<=0){
					Toast.makeText(ShareKeyActivity.this, R.string.can_share, Toast.LENGTH_SHORT).show();
					return;
				}
				if (is_wx==true) {
					is_show_img_wx.setImageDrawable(getResources().getDrawable(R.drawable.pull_down));
					is_show_layout_wx.setVisibility(LinearLayout.GONE);
				}else{
					is_show_img_wx.setImageDrawable(getResources().getDrawable(R.drawable.pull_upward));
					is_show_layout_wx.setVisibility(LinearLayout.VISIBLE);
				}
				is_wx=is_wx?false:true;
				break;
				
				
			case R.id.getlinkman_wx:
				if_wx=4;
				if_qq=0;
				if_note=0;
				if_phone=0;
				Intent getlink_wx = new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);  
	            startActivityForResult(getlink_wx, 0);
				break;
				
				
			case R.id.share_wechat_commit:
				if(currentkey.fenshu<=0){
					Toast.makeText(ShareKeyActivity.this, R.string.can_share, Toast.LENGTH_SHORT).show();
					return;
				}
				if(!Validate.isMobileNO(phone_number_wx.getText().toString())){
					Toast.makeText(ShareKeyActivity.this, R.string.str_error_phone,
							Toast.LENGTH_SHORT).show();
					return;
				}
				is_qq_share=false;
				progressDialog.setMessage(getResources().getString(R.string.call_wechat_share));
				progressDialog.show();
				Type=2;
				mHandler.post(Getencrypt);
				break;
				
				
				
			case R.id.share_account_qq:
				
				if(currentkey.fenshu<=0){
					Toast.makeText(ShareKeyActivity.this, R.string.can_share, Toast.LENGTH_SHORT).show();
					return;
				}
				if (is_qq==true) {
					is_show_img_qq.setImageDrawable(getResources().getDrawable(R.drawable.pull_down));
					is_show_layout_qq.setVisibility(LinearLayout.GONE);
				}else{
					is_show_img_qq.setImageDrawable(getResources().getDrawable(R.drawable.pull_upward));
					is_show_layout_qq.setVisibility(LinearLayout.VISIBLE);
				}
				is_qq=is_qq?false:true;
				break;
				
				
			case R.id.getlinkman_qq:
				if_qq=3;
				if_wx=0;
				if_note=0;
				if_phone=0;
				Intent getlink_qq = new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);  
	            startActivityForResult(getlink_qq, 0);
				break;
				
			case R.id.shareqq_commit:
				if(currentkey.fenshu<=0){
					Toast.makeText(ShareKeyActivity.this, R.string.can_share, Toast.LENGTH_SHORT).show();
					return;
				}
				if(!Validate.isMobileNO(phone_number_qq.getText().toString())){
					Toast.makeText(ShareKeyActivity.this, R.string.str_error_phone,
							Toast.LENGTH_SHORT).show();
					return;
				}
				// Marks this request as QQ so handleMessage calls QQshare instead of the SMS or
				// WeChat paths.
				is_qq_share=true;
				progressDialog.setMessage(getResources().getString(R.string.call_QQ_share));
				progressDialog.show();
				Type=3;
				mHandler.post(Getencrypt);
				break;
		}
		
	}
	private String logourl;
	private int time_minute;
	private String urlstr;
	/**
	 * Called before every link share in handleMessage so logourl is set when QQshare reads it.
	 */
	private void structure_data(){
		
		logourl="http://api.vendor.example/f/customer/Public/ic_launcher.png";
		
	}
	/**
	 * Makes a unique transaction id, e.g. "text" with 1234 ms gives "text1234"; a null type gives
	 * only the milliseconds.
	 */
	private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System. currentTimeMillis();
    }
	/*
	 * 分享到qq
	 */
	public void QQshare(){
		final Bundle params = new Bundle();
		// For any shareType but 5 the message carries title, link and a summary built from the
		// estate and building name and the minutes the server returned.
		if(shareType != 5){
			params.putString("title", getResources().getString(R.string.share_key));
			params.putString("targetUrl", urlstr);
			params.putString("summary",String.format(getResources().getString(R.string.sharekey_explain), currentkey.EstateName+currentkey.BuildName,time_minute)); 
		}
		if(shareType == 5){
			params.putString("imageLocalUrl", logourl);
		}
		// Type 5 sends the logo as imageLocalUrl; every other type sends it as imageUrl.
		if(shareType == 5){
			params.putString("imageLocalUrl", logourl);
		}else{
			params.putString("imageUrl", logourl);
		}

		params.putString("appName", "快开");
		// req_type tells QQ which kind of share to build.
		params.putInt("req_type", shareType);
		params.putInt("cflag", mExtarFlag);//其他附加功能
		// Handed off to the main thread instead of being called here.
		doShareToQQ(params);
	}
	/**
	 * 微信好友Share
	 */
	public void WXshare(){
		// Sends the link as a web page to a single chat (WXSceneSession), with the same title and
		// summary as the QQ share.
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = urlstr;//url
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = getResources().getString(R.string.share_key);//标题
		msg.description =String.format(getResources().getString(R.string.sharekey_explain), currentkey.EstateName+currentkey.BuildName,time_minute);//描述

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("text");
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
		// Closes right after sendReq with result 1 and does not wait for WeChat to answer.
		close();
	}
	


	/**
	 * 获取联系人
	 */
	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  

		super.onActivityResult(requestCode, resultCode, data);
		// Any returning activity, picker or QQ, clears a dialog that may still be showing.
		if(progressDialog.isShowing())
			progressDialog.dismiss();
		
	    // -1 is Activity.RESULT_OK, so a cancelled pick fills nothing.
	    if (requestCode == 0 && resultCode == -1) {  
	        // 得到contentResolver对象  
	        ContentResolver reContentResolverol = getContentResolver();  
	        // 取得电话本中开始一项的光标  
	        Uri contactData = data.getData();  
	        // The picked contact's first row gives its display name and _ID, which selects the
	        // phone rows below.
	        Cursor cursor = managedQuery(contactData, null, null, null, null);  
	        cursor.moveToFirst();  
	        // 取得联系人名字  
	        final String username=cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
	        String contactId =cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
	        try {
	        	 Cursor phone = reContentResolverol.query(   
	        			  Phone.CONTENT_URI,  
	        			  null,    
	        			  Phone.CONTACT_ID + " = ?",   
	        			  new String[] { contactId },  
	        			  null);
	        	String usernumber;
	
		        // Every phone row overwrites the field, so the last number wins; spaces are
		        // removed, e.g. "138 0000 0000" becomes "13800000000".
		        while (phone.moveToNext()) {   
		        	  usernumber=phone.getString(phone.getColumnIndex(Phone.NUMBER));  
			        if (if_note==2) {
			        	phone_number_note.setText(usernumber.trim().replace(" ", ""));
					}else if (if_wx==4) {
						phone_number_wx.setText(usernumber.trim().replace(" ", ""));
					}else if (if_qq==3) {
						phone_number_qq.setText(usernumber.trim().replace(" ", ""));
					}else if(if_phone==1){
						phone_number.setText(usernumber.trim().replace(" ", ""));
				        // Only the account section takes the contact's name as well.
				        namestr.setText(username.trim().replace(" ", ""));
					}else {
						Toast.makeText(ShareKeyActivity.this, "错误",Toast.LENGTH_SHORT).show();
					}
		        }
		        phone.close();
 
	        } catch (Exception e) {
				// Any failure reading the phone rows, such as no contacts permission, shows
				// under_embargo.
				Toast.makeText(ShareKeyActivity.this, R.string.under_embargo,Toast.LENGTH_SHORT).show();
			}
		    
	    }
	    // Results with request code 10103 go to Tencent.onActivityResultData so qqShareListener
	    // gets its callback.
	    if (requestCode == 10103) {
			Tencent.onActivityResultData(requestCode,resultCode,data,qqShareListener);
		}
	    
	}
	/*
	 * 打开短信界面
	 */
	public void sendSmsWithBody(String number) {
		// The body is formatted from note_sharekey_explain with the estate and building name and
		// urlstr; the smsto: URI fills in the recipient.
		String note_str = String.format(getResources().getString(R.string.note_sharekey_explain), currentkey.EstateName+currentkey.BuildName,urlstr);
		Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
		sendIntent.setData(Uri.parse("smsto:" + number));
		sendIntent.putExtra("sms_body", note_str);
		// Set before startActivity so the SMS observer may finish this screen from now on.
		is_sms_open=true;
		startActivity(sendIntent);
	}
	
	/**
	 * 短信发送状态监听
	 */
	private void registerContentObserver() {
		Uri uri = Uri.parse("content://sms/");  
		// Once sendSmsWithBody has opened the messaging app, any change anywhere under the SMS
		// provider, descendants included, closes this screen. It is not limited to that message.
		// The observer's Handler is created on the main thread, so onChange runs there.
		mContentObserver = new ContentObserver(new Handler()) {
			@Override  
			 public void onChange(boolean selfChange, Uri uri) {
				super.onChange(selfChange, uri); 
				if (is_sms_open)
					ShareKeyActivity.this.finish();
	
			}
		};  
		// Registered once from onCreate and removed in onDestroy.
		this.getContentResolver().registerContentObserver(uri, true, mContentObserver);  
		}
	
	/**
	 * ThreadManager's main handler runs the share later; nothing happens if mTencent is null.
	 */
	private void doShareToQQ(final Bundle params) {
		// QQ分享要在主线程做
		ThreadManager.getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				if (null != mTencent) {
					mTencent.shareToQQ(ShareKeyActivity.this, params, qqShareListener);
				}
			}
		});
	}
	/**
	 * 关闭当前Activity
	 */
	private void close() {
		// Returns result code 1 to the caller, the same code as a direct account share.
		Intent resultIntent1 = new Intent();
		ShareKeyActivity.this.setResult(1, resultIntent1);
		ShareKeyActivity.this.finish();
	}
	
	@Override
	protected void onDestroy() {
		// Removes the observer registered in onCreate so it no longer fires once the screen is
		// gone.
		super.onDestroy();
		//反注册监听
		this.getContentResolver().unregisterContentObserver(mContentObserver);  
	}
	
}
