/*
 * Runs one door's change (or add) flow: it fetches the door's data from the server, then sends the
 * door settings to the lock as sound through SndApiHelper. The flow has two stages, tracked by
 * incident. The first sound code carries the SSID. When the microphone confirms it, the activity
 * starts a local HTTP server with the card list and joins the door's open Wi-Fi. Once joined on a
 * 192.168.1 address, a second code carries the passphrase and sort value. UpdateDataOver (success)
 * and quitOver (failure or cancel) both drop the door network, turn mobile data back on and rejoin
 * the network saved in mWifiCon_old.
 */
package com.velsalio.ecardkeyb.dooroperation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiInfo;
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

import com.velsalio.ecardkeyb.MainActivity;
import com.velsalio.ecardkeyb.R;
import com.velsalio.ecardkeyb.SysApp;
import com.velsalio.ecardkeyb.VerifyDoorActivity;
import com.velsalio.ecardkeyb.libs.HttpServer;
import com.velsalio.ecardkeyb.libs.JsonGet;
import com.velsalio.ecardkeyb.libs.NetInterface;
import com.velsalio.ecardkeyb.libs.xLog;
import com.velsalio.ecardkeyb.view.CustomProgressDialog;
import com.belnolio.sndapi.SndApiHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ChangedoorActivity extends Activity {
	protected static final String TAG = "ChangedoorActivity";
	private CustomProgressDialog progressDialog = null;
	/**
	 * Card entries parsed from the server's card_text field; StartHttpServer hands them to the
	 * HTTP server one by one.
	 */
	private List<String> cardData = new ArrayList<String>();

	private ProgressBar mProgressView;
	private TextView mMsgView;

	private NetInterface mNetObj;
	private Context context;

	private String SSID, passphrase, sort;
	/**
	 * Retry counter shared by ConnectWifi and CheckDoorWifi; once it passes 30 both give up via
	 * MSG_CLOSE_ACTIVITY, and cancelling sets it to 31 to end pending retries.
	 */
	private int ScanNum = 0;
	private TextView titlestr;
	private LinearLayout refresh_data;
	/**
	 * Stage selector read by onMicResult: -1 before any code is played, 0 after the SSID code, 1
	 * after the passphrase code.
	 */
	private int incident = -1;
	/**
	 * Music-stream volume read in onCreate, written back when the user leaves by button or back
	 * key.
	 */
	private int currentVolume = 0;
	private AudioManager mAudioManager;

	/**
	 * These four flags are one-shot guards, so repeated mic callbacks or messages act only once.
	 */
	private boolean confirm_scan = false;
	private boolean closesound = true;
	private boolean closeactivity = true;
	private boolean isCloseDialog = true;
	/**************************************************/
	public static WifiConfiguration mWifiCon_old = null;

	private HttpServer mHttpSer;
	private static final int LOOPTIME = 2000;
	private String wtmpStr = "";

	/**
	 * Volume saved by ajustVolume before raising it, or -1 when nothing was raised so
	 * restoreVolume leaves the volume alone.
	 */
	private int mCurrentVolume = -1;

	/**
	 * Set only when ConnectWifi reaches the door network; MSG_UPDATEDATAOVER is ignored until then
	 * and consumes it once.
	 */
	private boolean allfulfilled = false;

	// -----------------------------------------------------------------------
	// / < SNDAPI 类
	SndApiHelper mSndApiHelper = new SndApiHelper() {
		@Override
		protected void onMicResult(int code) {
			// Codes of zero or less are ignored; 0xFF means the lock rejected the data, so the
			// user is sent back to MainActivity with source "add".
			if (code > 0) {
				synchronized (this) {
					switch (code) {
					case 0xFF: {
						Toast.makeText(ChangedoorActivity.this, R.string.password_mistake, Toast.LENGTH_SHORT).show();
						Intent i = new Intent(ChangedoorActivity.this, MainActivity.class);
						i.putExtra("source", "add");
						startActivity(i);
						finish();
						break;
					}
					default: {
						switch (incident) {
						case 0: {
							// Only the first confirmation of the SSID code proceeds; later ones
							// return at once, so the server and the Wi-Fi loop start only once.
							if (!confirm_scan) {
								confirm_scan = true;
							} else {
								return;
							}
							if (mSndApiHelper == null) {
								break;
							}
							// Playback is paused before switching networks, and ConnectWifi
							// restarts it with the second code.
							mSndApiHelper.pause();
							StartHttpServer();
							mHandler.post(ConnectWifi);
							break;
						}
						case 1: {
							// Confirmation of the passphrase code only silences playback;
							// finishing is left to MSG_UPDATEDATAOVER.
							mHandler.sendEmptyMessage(MSG_CLOSE_SOUND);
							break;
						}
						}
						break;
					}

					}
				}
			}
		}

	};
	private static final int MSG_CLOSE_ACTIVITY = -2;
	private static final int MSG_CHECK_NETWORK = 1;
	private static final int MSG_READ_DATA = 261;
	private static final int MSG_FAILED_NETWORK = 20095;
	private static final int MSG_FAILED_SUBMIT = 20096;
	private static final int MSG_FAILED_CLOSED = 20097;
	private static final int MSG_FAILED_URL = 20098;
	private static final int MSG_UPDATEDATAOVER = 110002;
	private static final int MSG_CLOSE_SOUND = 110003;
	/**
	 * Every network reply and stage change comes through this handler; NetInterface and HttpServer
	 * both get it, so replies arrive as messages.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_FAILED_NETWORK: {
				Toast.makeText(ChangedoorActivity.this, R.string.str_error_network, Toast.LENGTH_SHORT).show();
				break;
			}
			case MSG_FAILED_SUBMIT: {
				Toast.makeText(ChangedoorActivity.this, R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
				break;
			}
			case MSG_FAILED_CLOSED: {
				Toast.makeText(ChangedoorActivity.this, R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
				break;
			}
			case MSG_FAILED_URL: {
				Toast.makeText(ChangedoorActivity.this, R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
				break;
			}
			case MSG_READ_DATA: {
				// The reply is expected as a JSONObject in msg.obj; ssid, passphrase and sort are
				// read before result is checked.
				JSONObject recRoot = (JSONObject) msg.obj;
				int result = JsonGet.getInt(recRoot, "result");
				SSID = JsonGet.getStr(recRoot, "ssid");
				passphrase = JsonGet.getStr(recRoot, "passphrase");
				// The sort value is sent as hex, and any length other than 2 gets a leading zero:
				// sort 5 gives "5" and then "05", while 171 gives "ab" unchanged.
				sort = Integer.toHexString(JsonGet.getInt(recRoot, "sort"));
				if (sort.length() != 2) {
					sort = 0 + sort;
				}
				if (result > 0) {
					cardData.clear();
					String recData;
					try {
						recData = recRoot.getString("card_text");
						if (!recData.equals("")) {
							// Strings longer than 15 characters lose their last character before
							// splitting. For example, "1234567,7654321," (16 characters) becomes
							// "1234567,7654321", which splits into two entries. Shorter strings
							// are split as they are, and split drops trailing empty strings.
							if (recData.length() > 15) {
								recData = recData.substring(0, recData.length() - 1);
							}
							String[] temp = recData.split(",");
							for (int ii = 0; ii < temp.length; ii++) {
								cardData.add(temp[ii]);
							}
						}
					} catch (Exception e) {
					}

					xLog.i(TAG, "cardData:" + cardData.toString());

					// First code: "2", then the NetInterface.HexEnum entry at the SSID's length,
					// then the SSID itself.
					wtmpStr = "2" + NetInterface.HexEnum[SSID.length()] + SSID;
					incident = 0;
					ajustVolume();
					if (mSndApiHelper != null) {
						mSndApiHelper.start();
						mSndApiHelper.clearCodes();
						mSndApiHelper.playCode(wtmpStr);
					}
				} else {
					// A result of zero or less shows the server's error text and leaves the flow
					// idle.
					String errStr = JsonGet.getUStr(recRoot, "error");
					Toast.makeText(ChangedoorActivity.this, errStr, Toast.LENGTH_SHORT).show();
				}
				break;
			}
			case MSG_CLOSE_ACTIVITY: {
				mHandler.post(quitOver);
				break;
			}
			case MSG_CHECK_NETWORK: {
				// Polls after quitOver until the old network, or any network, is available again,
				// then leaves the activity.
				synchronized (this) {
					if (isCloseDialog) {
						isCloseDialog = false;
					}
					if (mWifiCon_old != null) {
						ConnectivityManager connectManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
						WifiManager mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
						if (connectManager.getActiveNetworkInfo() != null) {
							WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
							int ipAddress = mWifiInfo.getIpAddress();

							// getSSID returns the name in quotes, like the saved configuration, so
							// the two compare directly; an IP of 0 means no address has been
							// assigned yet.
							if (mWifiCon_old.SSID.equals(mWifiManager.getConnectionInfo().getSSID())
									&& connectManager.getActiveNetworkInfo().isAvailable() && ipAddress != 0) {
								iStep = 0;
								if (progressDialog != null) {
									progressDialog.dismiss();
								}

							} else {
								// Each re-poll comes 100 ms (LOOPTIME / 20) later, without
								// blocking the handler's thread.
								if (iStep != 0) {
									mHandler.sendEmptyMessageDelayed(MSG_CHECK_NETWORK, LOOPTIME / 20);
									return;
								}
							}
						}

					}
					// Reached when there is no old configuration or no active network, or once the
					// countdown has hit 0. If a network is up, the activity closes, returning
					// RESULT_OK to MainActivity when it is active or starting it otherwise. If
					// not, the message re-queues itself with no delay.
					if (isNetworkConnected(context)) {
						iStep = 0;
						progressDialog.dismiss();
						if (MainActivity.isActive) {
							Intent resultIntent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putString("result", "");
							resultIntent.putExtras(bundle);
							ChangedoorActivity.this.setResult(RESULT_OK, resultIntent);
							finish();
						} else {
							Intent intent = new Intent(ChangedoorActivity.this, MainActivity.class);
							startActivity(intent);
							finish();
						}
					} else {

						mHandler.sendEmptyMessage(MSG_CHECK_NETWORK);
					}

					break;
				}
			}
			case MSG_UPDATEDATAOVER: {
				synchronized (this) {
					// The success path runs only after ConnectWifi set allfulfilled, and only
					// once.
					if (allfulfilled) {
						allfulfilled = false;
					} else {
						return;
					}
					mHandler.post(UpdateDataOver);
					break;
				}
			}
			case MSG_CLOSE_SOUND: {
				synchronized (this) {
					// Pausing happens once; later MSG_CLOSE_SOUND messages return early.
					if (closesound) {
						closesound = false;
					} else {
						return;
					}
					if (mSndApiHelper != null) {
						mSndApiHelper.pause();
					}
					break;
				}
			}
			}
		}
	};

	Runnable DownDoorData = new Runnable() {

		@Override
		public void run() {
			mMsgView.setText(R.string.str_data_downing);
			Map<String, String> datas = new HashMap<String, String>();
			// Request parameters: bid is the logged-in user's UID and lid is the door ID; the
			// reply comes back as MSG_READ_DATA.
			datas.put("bid", String.valueOf(SysApp.getMe().getUserInfo().UID));
			datas.put("lid", String.valueOf(DoorID));
			mNetObj.Common(MSG_READ_DATA, datas);
		}
	};

	Runnable UpdateDataOver = new Runnable() {
		@Override
		public void run() {
			synchronized (this) {
				// closeactivity is shared with quitOver, so only whichever of the two runs first
				// finishes the activity.
				if (closeactivity) {
					closeactivity = false;
				} else {
					return;
				}
				Toast.makeText(ChangedoorActivity.this, R.string.str_data_apdownover, Toast.LENGTH_SHORT).show();
				// The door network is looked up by its quoted SSID, as saved configurations store
				// it. It is removed, disabled and disconnected before the old network is rejoined.
				WifiConfiguration mWifiCon_door = IsExsits("\"" + SSID + "\"");
				int indexID = mWifiCon_door.networkId;
				mWifiManager.removeNetwork(indexID);
				mWifiManager.disableNetwork(indexID);
				mWifiManager.disconnect();

				// Mobile data is switched on through reflection when it is reported off, so a
				// connection exists while Wi-Fi is changing.
				boolean isOpen = gprsIsOpenMethod("getMobileDataEnabled");
				if (!isOpen) {
					setGprsEnabled("setMobileDataEnabled", true);
				}
				// 重连原始网络
				if (mWifiCon_old != null) {
					mWifiManager.startScan();
					// The old configuration is added again and enabled with disableOthers set, so
					// the phone prefers it over any other saved network.
					int netid_old = mWifiManager.addNetwork(mWifiCon_old);
					mWifiManager.enableNetwork(netid_old, true);
					mWifiManager.reconnect();
					// 保存当前配置
					mWifiManager.saveConfiguration();
				}
				// VerifyDoorActivity gets the door ID, name, SSID and the passphrase that was just
				// sent, with source "changed".
				Intent intent = new Intent();
				intent.setClass(ChangedoorActivity.this, VerifyDoorActivity.class);
				intent.putExtra("source", "changed");
				intent.putExtra("passphrase", passphrase);
				intent.putExtra("ID", DoorID);
				intent.putExtra("Name", DoorName);
				intent.putExtra("SSIDEnd", SSID);
				startActivity(intent);
				ChangedoorActivity.this.finish();
			}

		}

	};

	Runnable quitOver = new Runnable() {
		@Override
		public void run() {
			synchronized (this) {
				if (closeactivity) {
					closeactivity = false;
				} else {
					return;
				}
				// Failure and cancel path: unlike UpdateDataOver, it tolerates a missing door
				// configuration and does not save the Wi-Fi configuration.
				Toast.makeText(ChangedoorActivity.this, R.string.allocation_mistake_str, Toast.LENGTH_SHORT).show();
				WifiConfiguration mWifiCon_door = IsExsits("\"" + SSID + "\"");
				if (mWifiCon_door != null) {
					int indexID = mWifiCon_door.networkId;
					mWifiManager.removeNetwork(indexID);
					mWifiManager.disableNetwork(indexID);
				}
				mWifiManager.disconnect();

				boolean isOpen = gprsIsOpenMethod("getMobileDataEnabled");
				if (!isOpen) {
					setGprsEnabled("setMobileDataEnabled", true);
				}
				// 重连原始网络
				if (mWifiCon_old != null) {
					mWifiManager.startScan();
					int netid_old = mWifiManager.addNetwork(mWifiCon_old);
					mWifiManager.enableNetwork(netid_old, true);
					mWifiManager.reconnect();
				}
				// Starts a countdown from 10. mRefreshCountdown shows the dialog and ticks once a
				// second until iStep falls to 0, while MSG_CHECK_NETWORK keeps polling until the
				// old network is back (which sets iStep to 0) or the countdown ends.
				iStep = 10;
				mHandler.post(mRefreshCountdown);
				mHandler.sendEmptyMessage(MSG_CHECK_NETWORK);
			}
		}

	};

	/**
	 * Countdown seconds left: -1 before any countdown, set to 10 by quitOver, and forced to 0 when
	 * the network returns so the countdown stops.
	 */
	int iStep = -1;

	Runnable mRefreshCountdown = new Runnable() {

		@Override
		public void run() {
			// Each tick shows the seconds left and schedules the next one a second later. The
			// dialog is shown on the first tick (iStep 10, or 9 if already lowered). After the
			// tick with iStep 1 the count reaches 0, and the next run only decrements it to -1
			// without rescheduling.
			if (iStep > 0) {
				progressDialog.setMessage(String.format(getResources().getString(R.string.save_the_data), iStep));
				if (iStep >= 9) {
					progressDialog.show();
				}
				mHandler.postDelayed(this, 1000);
			}
			iStep--;
		}
	};
	/**
	 * Scans once a second until a result named SSID appears, then stops; after 31 failed scans it
	 * closes through MSG_CLOSE_ACTIVITY.
	 */
	Runnable CheckDoorWifi = new Runnable() {
		@Override
		public void run() {
			if (ScanNum > 30) {
				mHandler.sendEmptyMessage(MSG_CLOSE_ACTIVITY);
			} else {
				if (mWifiManager.startScan()) {
					List<ScanResult> wifiList = mWifiManager.getScanResults();
					for (int i = 0; i < wifiList.size(); i++) {
						ScanResult result = wifiList.get(i);
						if (result.SSID.equals(SSID)) {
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
			// Runs every LOOPTIME (2 s) until joined, so about 31 tries, roughly a minute, pass
			// before MSG_CLOSE_ACTIVITY.
			xLog.i(TAG, "Cur SSID:" + mWifiManager.getConnectionInfo().getSSID() + "    Con SSID:" + SSID);
			if (ScanNum > 30) {
				mHandler.sendEmptyMessage(MSG_CLOSE_ACTIVITY);
			} else {
				if (mWifiManager.getConnectionInfo().getSSID() == null) {
					ScanNum++;
					mHandler.postDelayed(ConnectWifi, LOOPTIME);
				} else {
					int ssidint = mWifiManager.getConnectionInfo().getSSID().length();
					// Strips the first and last characters, the quotes around the SSID, before
					// comparing with the plain SSID from the server.
					String ssidstr = mWifiManager.getConnectionInfo().getSSID().substring(1, ssidint - 1);
					int ipAddress = mWifiManager.getConnectionInfo().getIpAddress();
					String ip = intToIp(ipAddress);

					if (ssidstr.equals(SSID) && ip.contains("192.168.1")) {
						allfulfilled = true;
						mMsgView.setText(R.string.str_data_updateing);
						incident = 1;
						// Second code: "6", then the HexEnum entry at the combined length, then
						// the passphrase followed by the two-character sort value.
						wtmpStr = "6"
								+ NetInterface.HexEnum[passphrase.length()
										+ sort.length()]
								+ passphrase + sort;
						if (mSndApiHelper != null) {
							mSndApiHelper.start();
							mSndApiHelper.clearCodes();
							mSndApiHelper.playCode(wtmpStr);
						}
					} else {
						ScanNum++;
						if (mSndApiHelper != null) {
							mMsgView.setText(R.string.str_data_conndoor);
							// The door network is open (KeyMgmt.NONE). An already saved
							// configuration is reused by its networkId so repeated tries do not
							// add duplicates.
							WifiConfiguration config = new WifiConfiguration();
							config.SSID = "\"" + SSID + "\"";
							config.allowedKeyManagement.set(KeyMgmt.NONE);
							config.wepTxKeyIndex = 0;
							WifiConfiguration added = IsExsits(config.SSID);
							int wcgID = added != null ? added.networkId : mWifiManager.addNetwork(config);
							mWifiManager.enableNetwork(wcgID, true);
							mWifiManager.reconnect();
							mHandler.postDelayed(ConnectWifi, LOOPTIME);
						}

					}

				}
			}
		}
	};
	private ConnectivityManager mCM;
	private WifiManager mWifiManager;
	private WifiManager.WifiLock mWifiLock;
	private int DoorID;
	private String DoorName;

	/**
	 * 获取移动数据是否开启
	 */
	private boolean gprsIsOpenMethod(String methodName) {
		// Calls a no-argument ConnectivityManager method by name through reflection and returns
		// false if the method is absent or any call fails.
		Class cmClass = mCM.getClass();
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

	/**
	 * 设置开启或关闭GPRS
	 */
	private void setGprsEnabled(String methodName, boolean isEnable) {
		// Calls a ConnectivityManager method by name with one boolean argument; any exception is
		// printed and ignored.
		Class cmClass = mCM.getClass();
		Class[] argClasses = new Class[1];
		argClasses[0] = boolean.class;

		try {
			Method method = cmClass.getMethod(methodName, argClasses);
			method.invoke(mCM, isEnable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 得到热点信息
	 */
	private WifiConfiguration IsExsits(String SSID) {
		// Compares names exactly, quotes included, and returns the first match or null.
		List<WifiConfiguration> existingConfigs = mWifiManager.getConfiguredNetworks();
		for (WifiConfiguration existingConfig : existingConfigs) {
			if (existingConfig.SSID.equals(SSID)) {
				return existingConfig;
			}
		}
		return null;
	}

	private String intToIp(int i) {
		// The int holds the address lowest byte first, so the low byte becomes the first dotted
		// part.
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_cards);

		// 常亮设置
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// 调节音量
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Raises the music stream to 80% of its maximum when it is lower; for a maximum of 15 that
		// is 15*80/100 = 12.
		if (maxVolume * 80 / 100 > currentVolume) {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (maxVolume * 80) / 100, 0);
		}
		mNetObj = new NetInterface(mHandler);
		context = getApplicationContext();

		mCM = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		mWifiManager.setWifiEnabled(true);
		titlestr = (TextView) findViewById(R.id.titlestr);
		titlestr.setText(getResources().getString(R.string.change_door));
		refresh_data = (LinearLayout) findViewById(R.id.refresh_data);
		refresh_data.setVisibility(View.INVISIBLE);

		// 界面控件初始化
		mProgressView = (ProgressBar) findViewById(R.id.progressBar1);
		mMsgView = (TextView) findViewById(R.id.textView1);
		mMsgView.setText(getResources().getString(R.string.str_data_deploy));

		Intent intent = getIntent();
		// The ID extra arrives as a string; parseInt throws NumberFormatException if it is absent
		// or not an integer.
		DoorID = Integer.parseInt(intent.getStringExtra("ID"));
		DoorName = intent.getStringExtra("Name");
		SSID = intent.getStringExtra("SSIDEnd");
		String state = intent.getStringExtra("state");
		if (state != null) {
			if (state.equals("add")) {
				titlestr.setText(getResources().getString(R.string.lable_menu_addclock));
			}
		}
		xLog.i(TAG, "DoorID:" + DoorID + "  DoorName:" + DoorName + "   SSID:" + SSID);
		// A null list of configured networks is treated as Wi-Fi being off, and the activity ends
		// before any request is sent.
		if (mWifiManager.getConfiguredNetworks() == null) {
			Toast.makeText(this, R.string.str_error_wificlose, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		// Records the current network before the flow switches to the door network, so either exit
		// path can return to it.
		mWifiCon_old = IsExsits(mWifiManager.getConnectionInfo().getSSID());

		progressDialog = CustomProgressDialog.createDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.str_login_sys));

		// Posted rather than called, so the request starts after onCreate returns.
		mHandler.post(DownDoorData);

	}

	public void ButtonClick(View v) {
		switch (v.getId()) {
		// Return button: restores the original volume, pushes ScanNum past the limit so retry
		// loops stop, stops sound and runs the failure path.
		case R.id.returnview: {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
			ScanNum = 31;
			if (mSndApiHelper != null) {
				mSndApiHelper.stop();
				restoreVolume();
			}
			mHandler.post(quitOver);

			break;
		}
		}
	}

	private int CheckWifiType(String ssid) {
		// Returns 1 when the SSID begins with the user's SSIDTag, else 0.
		if (ssid.startsWith(SysApp.getMe().getUserInfo().SSIDTag)) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * 启动http server，监听8080端口
	 */
	private void StartHttpServer() {
		try {
			// The handler is passed in, and the card entries are loaded into the server before it
			// runs on port 8080. Any failure is printed and the flow continues without a server.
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

	/**
	 * Raises the music stream to 4/5 of its maximum when lower, keeping the old level for
	 * restoreVolume. For example, with a maximum of 15 and a current level of 7, the level becomes
	 * 12 and 7 is saved.
	 */
	public void ajustVolume() {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mCurrentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		// 音量低于最大值的4/5时调高
		if (mCurrentVolume < maxVolume * 4 / 5) {

			Log.i(TAG, "ajustVolume(" + maxVolume * 4 / 5 + ")");
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume * 4 / 5, 0);
		} else {
			mCurrentVolume = -1;
		}
	}

	public void restoreVolume() {
		if (mCurrentVolume != -1) {
			Log.i(TAG, "restoreVolume(" + mCurrentVolume + ")");
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrentVolume, 0);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sound playback follows the activity's visibility: paused in onPause, resumed here.
		if (mSndApiHelper != null) {
			mSndApiHelper.resume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mSndApiHelper != null) {
			mSndApiHelper.pause();
		}
	}

	/**
	 * 检查当前网络是否可用
	 */
	public boolean isNetworkConnected(Context context) {
		// Returns false for a null context or when there is no active network.
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Same as the return button, except the sound helper is also set to null, so later mic
		// callbacks and ConnectWifi skip their sound steps.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
			ScanNum = 31;
			if (mSndApiHelper != null) {
				mSndApiHelper.stop();
				mSndApiHelper = null;
			}
			restoreVolume();
			mHandler.post(quitOver);

		}
		return false;
	}
}
