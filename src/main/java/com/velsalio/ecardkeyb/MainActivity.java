/*
 * Home screen that shows the user's estate, address and counts of phone cards, RFID cards and
 * gates, and sends each menu button to a card, door, sync or details screen. NetInterface reports
 * network results to mHandler as Message codes. A good login reply updates and saves the user info
 * shared through SysApp; a failed login, or a missing stored UID, sends the user to LoginActivity
 * through mStarti and showActivety. On create it raises the music volume, turns Wi-Fi on, logs in
 * again when launched from "add", and binds the push device id when it differs from the stored
 * one.
 */
package com.velsalio.ecardkeyb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.push.CloudPushService;
import com.velsalio.ecardkeyb.dooroperation.DetailsActivity;
import com.velsalio.ecardkeyb.dooroperation.SyncActivity;
import com.velsalio.ecardkeyb.libs.ComUtils;
import com.velsalio.ecardkeyb.libs.JsonGet;
import com.velsalio.ecardkeyb.libs.NetInterface;
import com.velsalio.ecardkeyb.list.CardlistActivity;
import com.velsalio.ecardkeyb.list.DoorlistActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	
	private NetInterface mNetObj;
	private WifiManager mWifiManager;
    private String deviceid = "";

	/**
	 * Stays -1 until onCreate sets it to Gate + DoorNum; onResume recomputes it.
	 */
	private int gatecount = -1;

	private AudioManager mAudioManager;
	private int currentVolume = 0;
	private TextView domain_name;
	private TextView mAddrView;
	private TextView mListInfoView;

    /**
     * Set true in onStart; nothing in this class sets it back to false.
     */
    public static boolean isActive = false;


	@Override
	protected void onStart() {
		super.onStart();
        isActive = true;
	}

	/**
	 * Built on the main thread, so the view and toast updates below run on the UI thread even when
	 * NetInterface posts from a worker thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String errStr;
			try {
				switch (msg.what) {
                    case NetInterface.Net_Exception_Error:
                        Toast.makeText(MainActivity.this,
                                R.string.str_error_network, Toast.LENGTH_SHORT)
                                .show();
                        break;

                    case NetInterface.Net_Submit_Data_Error:
                        Toast.makeText(MainActivity.this,
                                R.string.str_error_net_submit, Toast.LENGTH_SHORT)
                                .show();
                        break;

                    case NetInterface.Net_IO_Error:
                        Toast.makeText(MainActivity.this,
                                R.string.str_error_net_io, Toast.LENGTH_SHORT)
                                .show();
                        break;

                    case NetInterface.Net_URL_Error:
                        Toast.makeText(MainActivity.this,
                                R.string.str_error_net_url, Toast.LENGTH_SHORT)
                                .show();
                        break;

                    // On result > 0 the "info" object is copied into the shared user info, saved
                    // under the "Info" key, and the header and counts are redrawn.
                    case NetInterface.Net_Accout_Login: {

                        JSONObject recRoot = (JSONObject) msg.obj;
                        if (JsonGet.getInt(recRoot, "result") > 0) {
                            SysApp.getMe().getUserInfo().SSIDTag = recRoot
                                    .getJSONObject("info").getString("ssid_pre");
                            SysApp.getMe().getUserInfo().setInfo(recRoot.getJSONObject("info"));

                            SysApp.getMe().getConfig().saveData("Info", SysApp.getMe().getUserInfo().getInfoStr());

                            domain_name.setText(SysApp.getMe().getUserInfo().Estate);
                            mAddrView.setText(SysApp.getMe().getUserInfo().Address);

                            // The third placeholder gets gates and doors together, e.g. Gate 2 +
                            // DoorNum 3 shows 5; a sum of 0 opens AddDoorActivity with request
                            // code 110001.
                            int gate = SysApp.getMe().getUserInfo().Gate
                                    + SysApp.getMe().getUserInfo().DoorNum;
                            mListInfoView.setText(String.format(getResources()
                                            .getString(R.string.str_count_info),
                                    SysApp.getMe().getUserInfo().PhoneCardNum,
                                    SysApp.getMe().getUserInfo().RFIDCardNum,
                                    gate));
                            // 没有门禁时先添加门禁
                            if (gate == 0) {
                                Intent addDoorIntent = new Intent(MainActivity.this,
                                        AddDoorActivity.class);
                                startActivityForResult(addDoorIntent, 110001);
                            }
                        } else {
                            // A failed login redirects after 100 ms; showActivety then finishes
                            // this screen.
                            mStarti = new Intent(MainActivity.this,
                                    LoginActivity.class);
                            mHandler.postDelayed(showActivety, 100);
                        }
                    }
                    break;

                    case NetInterface.Deviceid_Binding:

                        JSONObject recRoot;
                        recRoot = (JSONObject) msg.obj;
                        // The new id is stored only after the server confirms it, so the next
                        // onCreate skips binding when the ids match.
                        if (JsonGet.getInt(recRoot, "result") > 0) {
                            SysApp.getMe().getUserInfo().deviceid = deviceid;
                            SysApp.getMe().getConfig().saveData("deviceid",
                                    SysApp.getMe().getUserInfo().deviceid);
						} else {
							// The server's "error" text passes through unicodeToString before it
							// is shown.
							errStr = ComUtils.unicodeToString(recRoot
									.getString("error"));
							Toast.makeText(MainActivity.this, errStr,
									Toast.LENGTH_SHORT).show();
						}

                        break;

                    default:
                        break;
                }

            } catch (NumberFormatException e) {
                e.printStackTrace();
                Toast.makeText(MainActivity.this,
                        R.string.str_error_data_format, Toast.LENGTH_SHORT)
                        .show();
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(MainActivity.this,
                        R.string.str_error_data_analyze, Toast.LENGTH_SHORT)
                        .show();
            }
        }
	};

	/**
	 * Must be assigned before showActivety runs; the handler's login-failure branch and mLoginRun
	 * both set it.
	 */
	Intent mStarti;
	Runnable showActivety = new Runnable() {
		public void run() {
			MainActivity.this.startActivity(mStarti);
			// Finishing here keeps Back from returning to a home screen with no login.
			MainActivity.this.finish();
		}
	};
	
	/**
	 * Posted to mHandler, so it runs on the main thread; the actual request is made inside
	 * NetInterface.Login.
	 */
	Runnable mLoginRun = new Runnable() {
        public void run() {
            String phone = SysApp.getMe().getConfig().getData("Account");
            String vercode = SysApp.getMe().getConfig().getData("PassWord");

            try {
                // If "UID" is missing or not numeric, parseInt throws and the user goes straight
                // to LoginActivity without a network call.
                SysApp.getMe().getUserInfo().UID = Integer.parseInt(SysApp
                        .getMe().getConfig().getData("UID"));
            } catch (Exception e) {
                mStarti = new Intent(MainActivity.this, LoginActivity.class);
                mHandler.post(showActivety);
                return;
            }

            SysApp.getMe().getUserInfo().Account = phone;
            SysApp.getMe().getUserInfo().PassWord = vercode;
            // The reply comes back to mHandler as Net_Accout_Login.
            mNetObj.Login(phone, vercode);
        }
    };

    @SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		ExitApplication.getInstance().addActivity(this);

		mNetObj = new NetInterface(mHandler);
		
		mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		// The target is integer 80% of the maximum, e.g. max 15 gives 15*80/100 = 12; a current
		// volume of 10 is raised to 12, and 13 is left alone.
		int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);  
        currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC); 
        // 音量低于最大值的80%时调高到80%
        if(maxVolume * 80 / 100 > currentVolume)
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume * 80 / 100, 0);
	
		mWifiManager = (WifiManager)this.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi is switched on each time this screen is created.
		mWifiManager.setWifiEnabled(true); 
		
		domain_name = (TextView) findViewById(R.id.HeadTitletextView);
		mListInfoView = (TextView) findViewById(R.id.ListInfotextView);
		mAddrView = (TextView) findViewById(R.id.AddrtextView);
		domain_name.setText(SysApp.getMe().getUserInfo().Estate);
		mAddrView.setText(SysApp.getMe().getUserInfo().Address);
		// The first values come from the cached user info, before any login reply refreshes them.
		gatecount = SysApp.getMe().getUserInfo().Gate + SysApp.getMe().getUserInfo().DoorNum;
		mListInfoView.setText(String.format(getResources().getString(R.string.str_count_info),
    			SysApp.getMe().getUserInfo().PhoneCardNum,
    			SysApp.getMe().getUserInfo().RFIDCardNum,
    			gatecount));
		
		String param = getIntent().getStringExtra("source");
        // Only a launch with extra "source" equal to "add" logs in again; other launches keep the
        // cached data.
        if (param != null && param.equals("add")) {
            mHandler.post(mLoginRun);
        }

        // initAliPush
        CloudPushService pushService = AlibabaSDK.getService(CloudPushService.class);

        deviceid = pushService.getDeviceId();
        // Binding is skipped when the stored id already matches the push service's current id.
        if (!SysApp.getMe().getConfig().getData("deviceid").equals(deviceid)) {
            // The request runs off the main thread; its reply reaches mHandler as
            // Deviceid_Binding.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Map<String, String> datas = new HashMap<String, String>();
                    // "bid" is the numeric UID as a decimal string.
                    datas.put("bid", String.valueOf(SysApp.getMe().getUserInfo().UID));
                    datas.put("clientid", deviceid);
                    mNetObj.Common(NetInterface.Deviceid_Binding, datas);
                }
            }).start();
        }
	}

	/**
	 * Dispatches on the clicked view's id. The two add-card entries differ only in the "add" extra
	 * ("phone" or "card"). The list screens and the door list open with request code 110001, the
	 * same code used for AddDoorActivity.
	 */
	public void ButtonClick(View v) {
		Intent i;
		switch (v.getId()) {
		case R.id.add_card_entrance: // 添加电子卡片
			i = new Intent(MainActivity.this, AddCardActivity.class);
			i.putExtra("add", "phone");
			startActivity(i);
			break;
		case R.id.refresh_login: // 登录详细信息
			i = new Intent(MainActivity.this, DetailsActivity.class);
			startActivity(i);
			break;
		case R.id.add_card_cellphone:
            i = new Intent(MainActivity.this, AddCardActivity.class);
            i.putExtra("add", "card");
            startActivity(i);
			break;
		case R.id.ICcard_list: // 卡列表
			i = new Intent(MainActivity.this, CardlistActivity.class);
			i.putExtra("card", "ic");
			startActivityForResult(i, 110001);
			break;
		case R.id.cellphonecard_list:
			i = new Intent(MainActivity.this, CardlistActivity.class);
			i.putExtra("card", "phone");
			startActivityForResult(i, 110001);
			break;
		case R.id.sync_data:
			i = new Intent(MainActivity.this, SyncActivity.class);
			startActivity(i);
			break;
		case R.id.access_control_entrance:
			i = new Intent(MainActivity.this, DoorlistActivity.class);
			startActivityForResult(i, 110001);
			break;
		default:
			break;
		}
	}

	/**
	 * Builds two menu rows, each a map with a single "title" key read from string resources.
	 */
	private List<? extends Map<String, ?>> getMenuData() {
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("title", getResources().getString(R.string.lable_menu_addcard));
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("title", getResources().getString(R.string.lable_menu_addclock));
		list.add(map);

		return list;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Recomputed on every resume, so counts that other screens changed in the shared user info
		// show when the user returns.
		gatecount = SysApp.getMe().getUserInfo().Gate
                + SysApp.getMe().getUserInfo().DoorNum;
		mListInfoView.setText(String.format(getResources().getString(
                R.string.str_count_info),
                SysApp.getMe().getUserInfo().PhoneCardNum,
                SysApp.getMe().getUserInfo().RFIDCardNum,
                gatecount));
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 ignores auto-repeats while Back is held, so holding the key counts
		// as one press.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			exitBy2Click();
		}
		// Returns false for every key, including Back.
		return false;
	}

	/**
	 * Static, so the flag is shared by all instances of this activity.
	 */
	private static Boolean isExit = false;

	/**
	 * The first press sets isExit and starts a 2000 ms Timer that clears it and cancels its own
	 * thread; a second press inside that window calls ExitApplication.exit.
	 */
	private void exitBy2Click() {
		Timer tExit;
		if (isExit == false) {
			isExit = true;
			Toast.makeText(this, "再按一下退出应用", Toast.LENGTH_SHORT).show();
			tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false;
					tExit.cancel();
				}
			}, 2000);
		} else {
			ExitApplication.getInstance().exit();
		}
	}
}
