/*
 * Holds screen metrics read from the context at construction and wraps the app's default shared
 * preferences as a string key-value store. Every saveData overload turns its value into text and
 * passes it to the string setter, so getData is the only reader and callers parse numbers and
 * booleans themselves. emptydata clears the preferences but keeps three entries.
 */
package com.obtatra.spdkeyc.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.obtatra.spdkeyc.tools.ComUtils;
import com.obtatra.spdkeyc.tools.Encrypt;

public class AppConfig {
	
    private Context mContext;
    public String DeviceMAC = null;
    private final String DESKEY = "YOUR_DES_KEY";//DES密钥
    private final String CONFIG_FNAME = "appcon.dat";
    private SharedPreferences mSharePre;
    /**
     * 窗口宽度
     */
    public int DesktopW=0;
    /**
     * 窗口高度
     */
    public int DesktopH=0;
    /**
     * 设备密度
     */
    public float Density=0;
    public int DensityDpi=0;
    /**
     * xdpi
     */
    public float Xdpi=0;
    /**
     * ydip
     */
    public float Ydip=0;
	/**
	 * Metrics are read only here and this class never refreshes them, so they describe the screen
	 * as it was when the object was built.
	 */
	public AppConfig(Context context) {
		mContext = context;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		mSharePre = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		DesktopW = dm.widthPixels;
		DesktopH = dm.heightPixels;
		Density = dm.density;
		DensityDpi = dm.densityDpi;
		Xdpi = dm.xdpi;
		Ydip = dm.ydpi;
	}
	
    /**
     * With no preferences the value is dropped without notice; commit writes synchronously before
     * returning.
     */
    public void saveData(String key, String val) {
            if(mSharePre != null) {
                SharedPreferences.Editor editor = mSharePre.edit();
                editor.putString(key, val);
                editor.commit();
            }
    }
    
	/**
	 * Stored as text, so 5 is saved as "5" and must be parsed after getData.
	 */
	public void saveData(String key, int val) {
		saveData(key, String.valueOf(val));
	}
	
	public void saveData(String key, boolean val) {
		saveData(key, String.valueOf(val));
	} 
	
	public void saveData(String key, float val) {
		saveData(key, String.valueOf(val));
	} 
    
    /**
     * Returns "" both for an empty key and for a key never saved.
     */
    public String getData(String key) {
        String reStr = "";
        if (!ComUtils.StrIsEmpty(key)) {
            if(mSharePre != null) {
                reStr = mSharePre.getString(key, "");
            }
        }
        return reStr;
    }
    
    /**
     * The private constant leaves this class only through Encrypt.getMD5.
     */
    public String getDESKey() {
    	return Encrypt.getMD5(DESKEY);
    }
    
    public static final int ADD_CARD_WHAT = 100001;
    public static final int ADD_DOOR_WHAT = 100002;
    public static final int SCAN_QR_RESULT = 110001;
    public static final int AP_DOWN_OVER  = 110002;
    
	/**
	 * Reads "versions" as an int, plus account and password, before the wipe, then writes each
	 * back with its own commit.
	 */
	public void emptydata(){
		int user_versions= mSharePre.getInt("versions", 0);
		String account = mSharePre.getString("Account", "");
		String passwd = mSharePre.getString("PassWord", "");
		
		mSharePre.edit().clear().commit();//empty data
		
		mSharePre.edit().putInt("versions",user_versions).commit();
		mSharePre.edit().putString("Account", account).commit();
		mSharePre.edit().putString("PassWord", passwd).commit();
	}
}
