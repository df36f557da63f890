/*
 * Reads display metrics and the Wi-Fi MAC address once, at construction, and wraps the default
 * SharedPreferences, where every value is stored as a string. The typed saveData overloads convert
 * with String.valueOf and delegate to the String version, so callers read values back with getData
 * and parse them; saveData("UID", 42) stores "42".
 */
package com.velsalio.ecardkeyb;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.velsalio.ecardkeyb.libs.ComUtils;
import com.velsalio.ecardkeyb.libs.DataCrypto;

/**
 * 系统全局配置和信息
 */
public class AppConfig {
	private static final String TAG = "AppConfig";
	/**
	 * Used only through getDESKey, which returns its MD5 form rather than the raw value.
	 */
	private final String DESKEY="ecardkey";
	private final String CONFIG_FNAME="appcon.dat";
	
	/**
	 * Message codes kept in separate ranges so they can share one handler switch.
	 */
	public static final int ADD_CARD_WHAT =100001; // 添加IC卡
	public static final int ADD_DOOR_WHAT =100002; // 添加门禁,智慧板

	public static final int SCAN_QR_RESULT =110001; // 扫描二维码
	public static final int AP_DOWN_OVER =110002; // 下载软件返回
	public static final int sound_wave_stop =110003; // 点击停止读取
	public static final int read_key_stop =110004; // 点击停止读取
	/**
	 * 显示相关参数
	 */
	public int DesktopW=0; // 显示的水平点数
	public int DesktopH=0; // 显示的垂直点数
	public float Density=0; // 密度
	public int DensityDpi=0; // 每英寸中点数
	public float Xdpi=0; // 每英寸中点数水平
	public float Ydip=0; // 每英寸中点数垂直
	
	public String DeviceMAC = null; // 手机物理地址
	/**
	 * 全局对象
	 */
	private Context mContext;
	private SharedPreferences mSharePre;

	/**
	 * Metrics come from the context's resources; the MAC needs the Wi-Fi system service, so the
	 * context must be valid here.
	 */
	public AppConfig(Context context) {
		mContext = context;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		mSharePre = PreferenceManager.getDefaultSharedPreferences(mContext);
		DesktopW=dm.widthPixels;
		DesktopH=dm.heightPixels;
		Density=dm.density;
		DensityDpi=dm.densityDpi;
		Xdpi=dm.xdpi;
		Ydip=dm.ydpi;
		DeviceMAC =this.getLocalMacAddress();
	}
	/*
	 * 保存String类型
	 */
	public void saveData(String bookName, String value) {
		// Without preferences the save is silently dropped.
		if (mSharePre == null)
			return;
		SharedPreferences.Editor edtior = mSharePre.edit();
		edtior.putString(bookName, value);
		// commit writes synchronously on the calling thread.
		edtior.commit();
	}

	/*
	 * 保存整形int数据
	 */
	public void saveData(String bookName, int value) {
		saveData(bookName, String.valueOf(value));
	}

	/*
	 * 保存布尔类型boolean
	 */
	public void saveData(String bookName, boolean value) {
		saveData(bookName, String.valueOf(value));
	}

	/*
	 * 保存浮点型float
	 */
	public void saveData(String bookName, float value) {
		saveData(bookName, String.valueOf(value));
	}

	/*
	 * 读取含键值的数据
	 */
	public String getData(String bookName) {
		// Returns "" for a key that ComUtils.StrIsEmpty judges empty, for missing preferences and
		// for a key that was never saved.
		String reStr = "";
		if (!ComUtils.StrIsEmpty(bookName)) { //保证该键值不为空
			if (mSharePre != null)
				reStr = mSharePre.getString(bookName, "");
		}
		return reStr;
	}
	public String getDESKey(){
		return DataCrypto.MD5Encrypts(DESKEY);
	}	

	public String getLocalMacAddress() {
		 WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);   
	     WifiInfo info = wifi.getConnectionInfo();   
	     return info.getMacAddress();
	}
	/**
	 * Removes every stored key, including the saved login fields.
	 */
	public void emptydata(){		
		mSharePre.edit().clear().commit();
	}
}
