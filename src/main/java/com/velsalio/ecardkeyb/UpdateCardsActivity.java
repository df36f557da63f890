/*
 * Fetches a door's card list from the server and delivers it to the door over the door's own
 * Wi-Fi, then returns the phone to its earlier network. onCreate posts CheckDoorWifi, which scans
 * for the door SSID given in the intent. Once that SSID is seen, DownDoorData requests the cards.
 * The reply fills cardData, starts HttpServer with it on port 8080 and posts ConnectWifi, which
 * joins the door network and plays a sound code. AP_DOWN_OVER, a timeout or leaving runs
 * UpdateDataOver or quitOver to restore the old network, and message -3 then finishes the activity
 * and, after an update, reports success.
 */
package com.velsalio.ecardkeyb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velsalio.ecardkeyb.libs.HttpServer;
import com.velsalio.ecardkeyb.libs.JsonGet;
import com.velsalio.ecardkeyb.libs.NetInterface;
import com.velsalio.ecardkeyb.libs.xLog;
import com.belnolio.sndapi.SndApiHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateCardsActivity extends Activity {
	protected static final String TAG = "UpdateCardsActivity";

	private Context context;
	private NetInterface mNetObj;
	private HttpServer mHttpSer;
	private TextView mMsgView, titlestr;
	private ProgressBar mProgressView;
	private LinearLayout refresh_data;
	private List<String> cardData = new ArrayList<String>();
	private WifiManager mWifiManager;
	private ConnectivityManager mCM;
	/**
	 * The saved configuration of the network the phone was on at start. UpdateDataOver and
	 * quitOver re-add and reconnect it, and skip that step when it is null.
	 */
	private WifiConfiguration mWifiCon_old;
	/**
	 * ScanNum counts failed attempts and is shared by CheckDoorWifi and ConnectWifi with no reset
	 * between them, so the two loops together get about 31 tries before message -2 gives up.
	 * Setting it to 31 stops both loops at their next run.
	 */
	private int ScanNum = 0, DoorID;
	/**
	 * currentVolume is the music volume before onCreate raised it. mCurrentVolume is what
	 * ajustVolume found, and -1 tells restoreVolume to leave the volume alone.
	 */
	private int currentVolume = 0, mCurrentVolume = -1;
	private String DoorName, SSID, wtmpStr = "";
	private AudioManager mAudioManager;
	/**
	 * These are one-shot flags. closesound lets only the first sound_wave_stop pause playback, and
	 * closea lets only the first -3 finish the activity. closeactivity lets only the first of
	 * UpdateDataOver or quitOver tear the network down, and doorUpdated tells -3 to report
	 * success.
	 */
	private boolean closesound = true, closeactivity = true, closea = true, doorUpdated = false;

	/** 判断Wifi是否已存在 */
	private WifiConfiguration IsExsits(String SSID) {
		// Saved configurations hold SSIDs in quotes, so callers pass the quoted form; the first
		// match is returned, or null if none matches. getConfiguredNetworks can return null, which
		// onCreate checks before the first call.
		List<WifiConfiguration> existingConfigs = mWifiManager
				.getConfiguredNetworks();
		Iterator<WifiConfiguration> iterator = existingConfigs.iterator();
		WifiConfiguration existingConfig;
		while (iterator.hasNext()) {
			existingConfig = iterator.next();
			if (existingConfig.SSID.equals(SSID)) {
				return existingConfig;
			}
		}
		return null;
	}

	private boolean gprsIsOpenMethod(String methodName) {
		// Calls a no-argument ConnectivityManager method by name through reflection; null
		// parameter types and arguments mean no parameters. Any failure is logged and reported as
		// false, which makes callers try to turn mobile data on.
		Class<?> cmClass = mCM.getClass();
		Class[] argClasses = null;
		Object[] argObject = null;
		Boolean isOpen = false;
		try {
			Method method = cmClass.getMethod(methodName, argClasses);
			isOpen = (Boolean) method.invoke(mCM, argObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isOpen;
	}

	private void setGprsEnabled(String methodName, boolean isEnable) {
		// Same reflection approach for a setter taking one boolean. Failures are only logged, so
		// the caller cannot tell whether mobile data changed.
		Class<?> cmClass = mCM.getClass();
		Class[] argClasses = new Class[1];
		argClasses[0] = boolean.class;
		try {
			Method method = cmClass.getMethod(methodName, argClasses);
			method.invoke(mCM, isEnable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isNetworkConnected(Context context) {
		// True only when there is an active network and it is available; a null context or no
		// active network gives false. Message -3 polls this while waiting for the restored
		// connection.
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager
					.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}

	/** 数字IP改为字符IP */
	private String intToIp(int i) {
		// The first octet sits in the low byte, so bytes are read from low to high: 0x0101A8C0
		// gives 192.168.1.1.
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF)
				+ "." + (i >> 24 & 0xFF);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_cards);
		context = getApplicationContext();

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = mAudioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Raises music volume to 80% of maximum, rounded down, only when it is lower: with a
		// maximum of 15 the target is 15*80/100 = 12.
		if (((maxVolume * 80) / 100) > currentVolume) {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					((maxVolume * 80) / 100), 0);
		}

		mNetObj = new NetInterface(mHandler);
		mCM = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		mWifiManager.setWifiEnabled(true);

		titlestr = (TextView) findViewById(R.id.titlestr);
		titlestr.setText(String.format(UpdateCardsActivity.this.getResources()
		        .getString(R.string.sync_data)));
		mMsgView = (TextView) this.findViewById(R.id.textView1);
		mMsgView.setText(UpdateCardsActivity.this.getResources().getString(
				R.string.str_data_conndoor));
		refresh_data = (LinearLayout) findViewById(R.id.refresh_data);
		refresh_data.setVisibility(View.INVISIBLE);
		mProgressView = (ProgressBar) this.findViewById(R.id.progressBar1);
		Intent intent = getIntent();
		// ID defaults to 0 when missing. SSIDEnd is the unquoted door network name, compared
		// directly with scan results and wrapped in quotes for saved configurations.
		DoorID = intent.getIntExtra("ID", 0);
		DoorName = intent.getStringExtra("Name");
		SSID = intent.getStringExtra("SSIDEnd");
		xLog.i(TAG, "DoorID:" + DoorID + "  DoorName:" + DoorName
				+ "   SSID:" + SSID);

		if (mWifiManager.getConfiguredNetworks() == null) {
			Toast.makeText(this, R.string.str_error_wificlose,
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		// getSSID returns the quoted name, the same form that IsExsits compares against.
		mWifiCon_old = IsExsits(mWifiManager.getConnectionInfo().getSSID());
		ScanNum = 0;
		mHandler.post(CheckDoorWifi);
	}

	public void ButtonClick(View v) {
		switch (v.getId()) {
		case R.id.returnview:
			// Pushing ScanNum past 30 makes any pending CheckDoorWifi or ConnectWifi run give up
			// instead of retrying.
			ScanNum = 31;
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					currentVolume, 0);
			// Stops the helper and drops it, so the lifecycle callbacks and ConnectWifi skip it
			// through their null checks.
			if (mSndApiHelper != null) {
				mSndApiHelper.stop();
				restoreVolume();
				mSndApiHelper = null;
			}

			mHandler.post(quitOver);
			break;
		default:
			break;
		}
	}

	/**
	 * 调高音量
	 */
	public void ajustVolume() {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The target maxVolume*4/5 equals the 80% used in onCreate (12 of 15). Unless the volume
		// changed since then, the else branch sets -1 and restoreVolume does nothing.
		mCurrentVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		int maxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		if (mCurrentVolume < (maxVolume * 4 / 5)) {
			Log.i(TAG, "ajustVolume(" + (maxVolume * 4 / 5) + ")");
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					maxVolume * 4 / 5, 0);
		} else {
			mCurrentVolume = -1;
		}
	}

	public void restoreVolume() {
		if (mCurrentVolume != -1) {
			Log.i(TAG, "restoreVolume(" + mCurrentVolume + ")");

			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					mCurrentVolume, 0);
		}
	}

	/** 判断WIFI类型 */
	private int CheckWifiType(String ssid) {
		if (ssid.startsWith(SysApp.getMe().getUserInfo().SSIDTag)) {
			return 1;
		}
		return 0;
	}

	/** 开始HTTP服务 */
	private void StartHttpServer() {
		try {
			// Builds a new server holding the entries in cardData order and starts it on port
			// 8080. Any exception is only logged, and the caller still posts ConnectWifi.
			mHttpSer = new HttpServer(mHandler);
			mHttpSer.clearPara();
			for (int ii = 0; ii < cardData.size(); ii++) {
				mHttpSer.addPara(cardData.get(ii));
			}
			mHttpSer.execute(8080);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NetInterface.Net_Lock_GetAllCard: {
				JSONObject recRoot = (JSONObject) msg.obj;
				// A result of 0 or below means an error: the server's error text is shown and no
				// further step is posted.
				int result = JsonGet.getInt(recRoot, "result");
				if (result <= 0) {
					String errStr = JsonGet.getUStr(recRoot, "error");
					Toast.makeText(UpdateCardsActivity.this, errStr,
							Toast.LENGTH_SHORT).show();
				} else {
					// card_text is a comma-separated list. A value longer than 15 characters loses
					// its last character before splitting, so "11111111,22222222," yields two
					// entries. Shorter values keep their last character, but String.split drops
					// trailing empty strings anyway. An empty value, or a missing field that
					// raises a logged JSONException, leaves cardData empty.
					cardData.clear();
					try {
						String recData;
						recData = recRoot.getString("card_text");
						if (!recData.equals("")) {
							if (recData.length() > 15) {
								recData = recData.substring(0,
										(recData.length() - 1));
							}
							String[] temp = recData.split(",");
							for (int ii = 0; ii < temp.length; ii++) {
								cardData.add(temp[ii]);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// With cards, serve them and start joining the door network; with none, there
					// is nothing to send and the activity closes.
					if (cardData.size() > 0) {
						StartHttpServer();

						mHandler.post(ConnectWifi);
					} else {
						Toast.makeText(UpdateCardsActivity.this,
								R.string.str_data_noupdate, Toast.LENGTH_SHORT)
								.show();
						finish();
					}
				}
				break;
			}
			case AppConfig.AP_DOWN_OVER: {
				mHandler.post(UpdateDataOver);
				break;
			}
			case NetInterface.Net_Exception_Error:
				Toast.makeText(UpdateCardsActivity.this,
						R.string.str_error_network, Toast.LENGTH_SHORT).show();
				break;
			case NetInterface.Net_Submit_Data_Error:
				Toast.makeText(UpdateCardsActivity.this,
						R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
				break;
			case NetInterface.Net_IO_Error:
				Toast.makeText(UpdateCardsActivity.this,
						R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
				break;
			case NetInterface.Net_URL_Error:
				Toast.makeText(UpdateCardsActivity.this,
						R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
				break;
			// Pauses sound playback on the first positive mic level; later ones are ignored
			// through closesound.
			case AppConfig.sound_wave_stop:
				synchronized (this) {
					if (closesound == true) {
						closesound = false;
						mSndApiHelper.pause();
					}
				}
				break;
			// -2 is the give-up signal from the scan and connect loops once ScanNum passes 30.
			case -2:
				mHandler.post(quitOver);
				break;
			// The first -3 finishes the activity and sends itself again after 500 ms; the break
			// inside the if leaves the switch. Later -3 messages are re-sent at once until a
			// network is available. Then, only if the update completed, success is reported 200 ms
			// later; after quitOver nothing more is sent.
			case -3: {
				synchronized (this) {
					if (closea == true) {
						closea = false;
						UpdateCardsActivity.this.finish();
						mHandler.sendEmptyMessageDelayed(-3, 500);
						break;
					}
					if (isNetworkConnected(context)) {
						if (doorUpdated)
							mHandler.postDelayed(update_completed, 200);
					} else {
						mHandler.sendEmptyMessage(-3);
					}
				}
				break;
			}
			}
		}
	};

	Runnable DownDoorData = new Runnable() {
		@Override
		public void run() {
			// bid is the user's UID and lid the door ID; the reply is handled in mHandler under
			// Net_Lock_GetAllCard.
			Map<String, String> datas = new HashMap<String, String>();
			datas.put("bid",
					String.valueOf(SysApp.getMe().getUserInfo().UID));
			datas.put("lid", String.valueOf(DoorID));
			mNetObj.Common(NetInterface.Net_Lock_GetAllCard, datas);
		}
	};

	Runnable UpdateDataOver = new Runnable() {
		@Override
		public void run() {
			synchronized (this) {
				// Removes the door network and turns mobile data on if the getter reports it off.
				// It then re-adds and reconnects the earlier network when there was one, and sends
				// -3.
				if (closeactivity == true) {
					closeactivity = false;
					doorUpdated = true;
					Toast.makeText(UpdateCardsActivity.this,
							R.string.str_data_apdownover, Toast.LENGTH_SHORT)
							.show();
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							currentVolume, 0);
					// Saved configurations hold quoted SSIDs, hence the added quotes.
					WifiConfiguration mWifiCon_door = IsExsits("\"" + SSID
							+ "\"");
					if (mWifiCon_door != null) {
						int id = mWifiCon_door.networkId;
						mWifiManager.removeNetwork(id);
						mWifiManager.disableNetwork(id);
					}

					mWifiManager.disconnect();
					boolean isOpen = gprsIsOpenMethod("getMobileDataEnabled");
					if (isOpen == false) {
						setGprsEnabled("setMobileDataEnabled", true);
					}

					if (mWifiCon_old != null) {
						mWifiManager.startScan();
						int wcgID_old = mWifiManager.addNetwork(mWifiCon_old);
						mWifiManager.enableNetwork(wcgID_old, true);
						mWifiManager.reconnect();
						mWifiManager.saveConfiguration();
					}
					mHandler.sendEmptyMessage(-3);
				}
			}
		}
	};
	Runnable quitOver = new Runnable() {
		@Override
		public void run() {
			synchronized (this) {
				// Same teardown as UpdateDataOver, but it neither sets doorUpdated nor restores
				// currentVolume, so -3 finishes without reporting success.
				if (closeactivity == true) {
					closeactivity = false;
					Toast.makeText(UpdateCardsActivity.this, R.string.no_wifi,
							Toast.LENGTH_SHORT).show();
					WifiConfiguration mWifiCon_door = IsExsits("\"" + SSID
							+ "\"");
					if (mWifiCon_door != null) {
						int id = mWifiCon_door.networkId;
						mWifiManager.removeNetwork(id);
						mWifiManager.disableNetwork(id);
					}

					mWifiManager.disconnect();
					boolean isOpen = gprsIsOpenMethod("getMobileDataEnabled");
					if (isOpen == false) {
						setGprsEnabled("setMobileDataEnabled", true);
					}

					if (mWifiCon_old != null) {
						mWifiManager.startScan();
						int wcgID_old = mWifiManager.addNetwork(mWifiCon_old);
						mWifiManager.enableNetwork(wcgID_old, true);
						mWifiManager.reconnect();
						mWifiManager.saveConfiguration();
					}
					mHandler.sendEmptyMessage(-3);
				}
			}
		}
	};
	Runnable update_completed = new Runnable() {
		@Override
		public void run() {
			// Reports the completed door update to the server, using the same bid and lid as
			// DownDoorData.
			Map<String, String> datas = new HashMap<String, String>();
			datas.put("bid",
					String.valueOf(SysApp.getMe().getUserInfo().UID));
			datas.put("lid", String.valueOf(DoorID));
			mNetObj.Common(NetInterface.Net_Lock_Win, datas);
		}
	};

	Runnable CheckDoorWifi = new Runnable() {
		@Override
		public void run() {
			// Each pass that misses the door SSID retries after one second and counts one attempt.
			// Past 30 attempts it sends -2 instead.
			if (ScanNum > 30) {
				mHandler.sendEmptyMessage(-2);
			} else {
				// A failed startScan only retries. getScanResults returns the latest available
				// results, which may come from an earlier scan.
				boolean wifiscan = mWifiManager.startScan();
				if (wifiscan == true) {
					List<ScanResult> wifiList = mWifiManager.getScanResults();
					ScanResult result;
					for (int i = 0; i < wifiList.size(); i++) {
						result = wifiList.get(i);
						xLog.i(TAG, "SSID:" + result.SSID + "   BSSID:"
								+ result.BSSID);
						// On a match ScanNum is not increased, so ConnectWifi continues from the
						// failed-scan count.
						if (result.SSID.equals(SSID)) {
							if (ScanNum <= 30)
								mHandler.post(DownDoorData);
							return;
						}
					}
					mHandler.postDelayed(this, 1000);
				} else {
					mHandler.postDelayed(this, 1000);
				}
				ScanNum++;
			}
		}
	};

	Runnable ConnectWifi = new Runnable() {
		@Override
		public void run() {
			xLog.i(TAG, "Cur SSID:"
					+ mWifiManager.getConnectionInfo().getSSID()
					+ "    Con SSID:" + SSID);
			// With no SSID yet, the check runs again every 2 seconds.
			if (mWifiManager.getConnectionInfo().getSSID() == null) {
				mHandler.postDelayed(ConnectWifi, 2000);
			} else {
				// getSSID wraps the name in quotes, so the first and last characters are stripped
				// before comparing with the unquoted SSID.
				int ssidint = mWifiManager.getConnectionInfo().getSSID()
						.length();
				String ssidstr = mWifiManager.getConnectionInfo().getSSID()
						.substring(1, ssidint - 1);
				int ipAddress = mWifiManager.getConnectionInfo().getIpAddress();
				String ip = intToIp(ipAddress);
				if (ScanNum > 30) {
					mHandler.sendEmptyMessage(-2);
				} else if (ssidstr.equals(SSID) && ip.contains("192.168.1")) {
					mMsgView.setText(UpdateCardsActivity.this.getResources()
							.getString(R.string.str_data_downing));
					wtmpStr = "6812345678";
					ajustVolume();
					if (mSndApiHelper != null) {
						mSndApiHelper.start();
						mSndApiHelper.clearCodes();
						mSndApiHelper.playCode(wtmpStr);
					}
				} else {
					// Builds an open network (no key management). An existing saved entry for the
					// SSID is reused rather than added again, then enabled with the others
					// disabled. The connect loop retries in 2 seconds and counts one attempt.
					WifiConfiguration config = new WifiConfiguration();
					config.SSID = "\"" + SSID + "\"";
					config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
					config.wepTxKeyIndex = 0;
					WifiConfiguration added = IsExsits(config.SSID);
					int wcgID = added != null ? added.networkId : mWifiManager.addNetwork(config);
					mWifiManager.enableNetwork(wcgID, true);
					mWifiManager.reconnect();
					ScanNum++;
					mHandler.postDelayed(ConnectWifi, 2000);
				}
			}
		}
	};

	SndApiHelper mSndApiHelper = new SndApiHelper() {
		@Override
		protected void onMicResult(int nLevel) {
			// A level of 255 shows the wrong-password message and finishes. Any other positive
			// level sends sound_wave_stop, and zero or below is ignored.
			if (nLevel > 0) {
				if (nLevel == 255) {
					Toast.makeText(UpdateCardsActivity.this,
							R.string.password_mistake, Toast.LENGTH_SHORT)
							.show();
					finish();
				} else
					mHandler.sendEmptyMessage(AppConfig.sound_wave_stop);
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		if (mSndApiHelper != null)
			mSndApiHelper.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mSndApiHelper != null)
			mSndApiHelper.pause();
	}

	@Override
	protected void onStop() {
		// Stops playback and restores the volume ajustVolume changed; the helper is kept, so
		// onResume can resume it.
		if (mSndApiHelper != null) {
			mSndApiHelper.stop();
			restoreVolume();
		}
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getRepeatCount() == 0) {
				// Runs the same shutdown as the return button: stops both loops, restores the
				// starting volume, drops the helper and posts quitOver. Auto-repeated presses are
				// ignored.
				ScanNum = 31;
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						currentVolume, 0);
				if (mSndApiHelper != null) {
					mSndApiHelper.stop();
					mSndApiHelper = null;
					restoreVolume();
				}
				mHandler.post(quitOver);
			}
		}
		return false;
	}
}
