/*
 * Cordova plugin that plays sound commands through GalraVexHelper and exposes helper actions: BLE
 * command encoding, temporary passwords, clipboard copy and installed-app lookup. execute stores
 * the action, arguments and callback in fields, then initializes the library. It either runs
 * runAction directly or requests RECORD_AUDIO and lets onRequestPermissionResult call runAction
 * later with the same stored fields. runAction parses arguments on the calling thread and hands
 * the work to Cordova's thread pool. Play raises the music stream volume and keeps its callback
 * open; mHandler relays library callbacks to it and restores the volume.
 */
package com.obtatra.cordova.sndapi;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;

import com.galravex.soundapi.GalraVexHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class SoundApi extends CordovaPlugin {
	/**
	 * Fetched lazily in execute; until then setPlaySndVolume does nothing.
	 */
	private static AudioManager mAudioManager;

	private static final int PERMISSION_REQUEST_CODE = 100001;
	private String[] permissions;
	
	private String jsAction;
	private JSONArray jsArgs;
	private CallbackContext mCBContext;
	private CallbackContext mPlayCBContext;
	

	/**
	 * -1 means no saved volume; otherwise holds the music volume from before the first raise,
	 * restored once by setPlaySndVolume(0). Static, so shared by all plugin instances.
	 */
	private static int currentVolume = -1;
	/**
	 * Callback codes after which playback is stopped and the JS play callback is released instead
	 * of kept.
	 */
	private int[] CBCodes = new int[]{1,0x14,0xFE,0xFD,0xFC,0xFB};
	
	    
	public SoundApi () {
		permissions = new String[]{Manifest.permission.RECORD_AUDIO};
		jsArgs = null;
	}
	private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == GalraVexHelper.SOUND_CALL_BACK) {
            	boolean keepCB = true;
            	// The library posts the code as an Integer in msg.obj. Example: code 0x14 (20)
            	// matches CBCodes, so playback stops and the caller gets
            	// {"act":"Result","code":"20"} with keepCallback false.
            	int code = (Integer)msg.obj;

            	for (int one:CBCodes) {
            		if (one == code) {
            			GalraVexHelper.StopPlay();
            			keepCB = false;
            		}
            	}
            	
	            if(mPlayCBContext != null){
	            	// Runs on every callback message, but only the first one restores the volume,
	            	// because restoring resets currentVolume to -1.
	            	setPlaySndVolume(0);
	            	String rs = "{\"act\":\"Result\",\"code\":\""+code+"\"}";
	    	    	PluginResult pr = new PluginResult(PluginResult.Status.OK, rs);
	    	    	pr.setKeepCallback(keepCB);
	                mPlayCBContext.sendPluginResult(pr);
	            }
            }
        }
	};
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

		// Overwritten on every call, so a call arriving while a permission request is pending
		// replaces the action that will run once it is answered.
		mCBContext = callbackContext;
		jsAction = action;
		jsArgs = args;
		
		// An initialization failure answers with code 1000 through the success channel and skips
		// the permission check.
		boolean b = GalraVexHelper.InitLib(cordova.getActivity().getApplicationContext());
		
		if (!b) {
			mCBContext.sendPluginResult(new PluginResult(PluginResult.Status.OK,"{\"act\":\"Error\",\"code\":\"1000\"}"));
			return false;
		}
		
		if (mAudioManager == null) {
			mAudioManager = (AudioManager) cordova.getActivity().getSystemService(Context.AUDIO_SERVICE);
		}
				
		if(!hasPermission()) {
			//申请权限
			requestPermission(PERMISSION_REQUEST_CODE);
			// the action is valid: its result follows once the permission is answered
			return true;
		}
		else {
			return runAction();
		}
	}
	
	/*
	 * 根据JS执行动作
	 * */
	private boolean runAction() throws JSONException {
		// each action answers the caller that asked for it, even when another call follows at once
		final CallbackContext callbackContext = mCBContext;
		/*
		 * Play ,{cmd, bgmusic, highqual}
		 * */
		if (jsAction.equals("Play")) {
			// Arguments are read before handing off, so a missing or mistyped one throws
			// JSONException out of execute instead of failing on the pool thread.
			final String cmd = jsArgs.getString(0);
			final int bgtag = jsArgs.getInt(1);
			final int ver = jsArgs.getInt(2);

			cordova.getThreadPool().execute(new Runnable() {
	            public void run() {
	            	Play(cmd, bgtag, ver, callbackContext);
	            }
	        });
			return true;
		}
		/*
		 * Stop
		 * */
		else if (jsAction.equals("Stop")) {
			cordova.getThreadPool().execute(new Runnable() {
	            public void run() {
	            	Stop(callbackContext);
	            }
	        });
			return true;
		}
		/*
		 * 计算蓝牙指令,{encodeCmd, pin}
		 * */
		else if (jsAction.equals("getBLECmd")) {
			final String cmd = jsArgs.getString(0);
			final String pin = jsArgs.getString(1);
			cordova.getThreadPool().execute(new Runnable() {
	            public void run() {
	            	getBLECmd(cmd,pin, callbackContext);
	            }
	        });
			return true;
		}
		/*
		 * 计算临时密码，{inputstr, pwdLen}
		 * */
		else if (jsAction.equals("getTmpPass")) {
			final String keys = jsArgs.getString(0);
			final int keytype = jsArgs.getInt(1);
			cordova.getThreadPool().execute(new Runnable() {
	            public void run() {
	            	getTmpPass(keys, keytype, callbackContext);
	            }
	        });
			return true;
		}
		/*
		 * 复制到剪切板,{keystr}
		 * */
		else if (jsAction.equals("copyToPasteboard")) {
			final String value = jsArgs.getString(0);
			cordova.getThreadPool().execute(new Runnable() {
	            public void run() {
	            	copyToPasteboard(value, callbackContext);
	            }
	        });
			return true;
		}
		/*
		 * 检查APP是否已安装,{pkgname}
		 * */
		else if (jsAction.equals("checkAppExist")) {
			final String value = jsArgs.getString(0);
			cordova.getThreadPool().execute(new Runnable() {
	            public void run() {
	            	checkAppExist(value, callbackContext);
	            }
	        });
			return true;
		}
		else if (jsAction.equals("coolMethod")) {
			// Runs on the calling thread and answers through mCBContext, not the captured
			// callback.
			coolMethod(jsArgs.getString(0));
			return true;
		}

		return true;
	}
	
	private void coolMethod(String message) {
		if (message != null && message.length() > 0) {
			mCBContext.success(message);
			
		} else {
			mCBContext.error("Expected one non-empty string argument.");
		}
	}
	/*
	 * 播放动作
	 * */
	private void Play(String cmd, int bgtag, int ver, CallbackContext callbackContext) {
		// Commands shorter than 5 characters are rejected with code 1001 before the volume is
		// touched.
		if (cmd == null || cmd.length() < 5) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK,"{\"act\":\"Error\",\"code\":\"1001\"}"));
			return;
		}
		setPlaySndVolume(80);
		mPlayCBContext = callbackContext;
		// Out-of-range flags fall back to 1: bgtag -3 becomes 1, ver 0 or 4 becomes 1, ver 2 stays
		// 2. mPlayCBContext is set first so callbacks triggered by StartPlay find it.
		GalraVexHelper.StartPlay(cmd, (bgtag<0)?1:bgtag, (ver<=0 || ver>3)?1:ver, mHandler);

    	String rs = "{\"act\":\"Play\",\"code\":\"1\"}";
    	PluginResult pr = new PluginResult(PluginResult.Status.OK, rs);
    	// Kept open so later Result messages from mHandler reach the same JS callback.
    	pr.setKeepCallback(true);
        callbackContext.sendPluginResult(pr);
	}

	/*
	 * 停止播放
	 * */
	private void Stop(CallbackContext callbackContext) {
		// Restores the volume saved by Play; mPlayCBContext is left as it is.
		GalraVexHelper.StopPlay();
		setPlaySndVolume(0);
		callbackContext.success("{\"act\":\"Stop\",\"code\":\"1\"}");
	}
	/*
	 * 计算BLE指令
	 * */
	private void getBLECmd(String cmd, String pin, CallbackContext callbackContext) {
		String code = GalraVexHelper.getEnCodeCmd(cmd, pin);
		callbackContext.success("{\"act\":\"BLECmd\",\"cmd\":\""+code+"\"}");
	}
	/*
	 * 生成临时密码
	 * */
	private void getTmpPass(String keys, int pwdLen, CallbackContext callbackContext) {
		String pass = GalraVexHelper.getTempPass(keys,pwdLen);
		// pass is inserted without quotes, so the result is valid JSON only if the library returns
		// a JSON value such as a number.
		callbackContext.success("{\"act\":\"TmpPass\",\"tmppass\":"+pass+"}");
	}
	/*
	 * 拷贝到剪切板
	 * */
	private void copyToPasteboard(String key, CallbackContext callbackContext) {
		Context context = cordova.getActivity().getApplicationContext();
		ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText(null, key);
		clipboard.setPrimaryClip(clip);	
		callbackContext.success("{\"act\":\"CopyPasteboard\",\"code\":\"1\"}");
	}
	/*
	 * 检查APP是否存在
	 * */
	private void checkAppExist(String pkgname, CallbackContext callbackContext) {
		Context context = cordova.getActivity().getApplicationContext();
        PackageManager packageManager = context.getPackageManager();
        // A null list leaves the name list empty, so the answer is code 0; both outcomes go
        // through success.
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        List<String> pckName= new ArrayList<String>();
        if (packageInfos != null) {
            for (int i = 0; i < packageInfos.size(); i++) {
                String packName = packageInfos.get(i).packageName;
                pckName.add(packName);
            }
        }         
        boolean bF = pckName.contains(pkgname);        
        if(bF){     	
            callbackContext.success("{\"act\":\"checkAppExist\",\"code\":\"1\"}");
        }else{
        	 callbackContext.success("{\"act\":\"checkAppExist\",\"code\":\"0\"}");
        }	
	}
	/*
	 * 权限HOOK，如果有权限，
	 * */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
    	// A single denied permission answers with code 1002 via success; otherwise the stored
    	// action runs with the stored arguments and callback.
    	if(requestCode == PERMISSION_REQUEST_CODE) {        	
    		for(int i=0; i<permissions.length; i++) {
    			int result = grantResults[i];
    			if(result == PackageManager.PERMISSION_DENIED) {
					mCBContext.success("{\"act\":\"Error\",\"code\":\"1002\"}");
					return;
    			}
    		}    		
    		runAction();
    	}
    }
	/*
	 * 检查是否获取了权限
	 * */
    public boolean hasPermission() {
        // True only when every permission in the field, here just RECORD_AUDIO, is granted.
        for(String p : permissions)
        {
            if(!PermissionHelper.hasPermission(this, p))
            {
                return false;
            }
        }
        return true;
    }
    /*
     * APP请求权限
     * */
    private void requestPermission(int requestCode)
    {
    	PermissionHelper.requestPermissions(this, requestCode, permissions);
    }
	/*
	 * 修改手机的音量，以达到更加的发声效果
	 * */
	private void setPlaySndVolume(int volume) {
		if (mAudioManager == null) {
			return;
		}
		int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// 0 means restore; any other value is a percentage of the stream maximum to raise the
		// volume to.
		if (volume == 0) {
			// restore only a volume that a play saved, once
			if (currentVolume >= 0) {
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
				currentVolume = -1;
			}
		}
		else {
			// Saved only on the first raise, so back-to-back plays keep the user's original volume
			// for the restore.
			if (currentVolume < 0) {
				currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);//获取当前音量值
			}
			// Integer math: 80% of a maximum of 15 gives 80*15/100 = 12. The volume is only ever
			// raised, compared against the saved value, so a saved 14 leaves it unchanged.
			int setVolume = volume * max / 100;
			if (currentVolume < setVolume) {
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, setVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);		
			}
		}
	}
}
