/*
 * Runs one sync of door-access card numbers from the server to a door unit that is reached over
 * its own Wi-Fi network. Work moves through messages and runnables on the single mHandler. The
 * door list is fetched, CheckDoorWifi scans for a listed door's network, and that door's card list
 * is loaded into an HttpServer on port 8080. ConnectWifi then joins the door network and plays a
 * code through the sound helper. When the upload ends, or the user quits, the door network is
 * removed and the phone's earlier Wi-Fi is restored. A countdown runs until any network is back,
 * and then the activity finishes. The shared fields ScanNum, iStep, SSID, DoorID and the one-shot
 * flags tie these steps together, and all of them run on the main thread.
 */
package com.velsalio.ecardkeyb.dooroperation;

import android.app.Activity;
import android.content.Context;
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

import com.velsalio.ecardkeyb.AppConfig;
import com.velsalio.ecardkeyb.R;
import com.velsalio.ecardkeyb.SysApp;
import com.velsalio.ecardkeyb.data.DoorObj;
import com.velsalio.ecardkeyb.libs.ComUtils;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncActivity extends Activity
{
    protected static final String TAG = "SyncActivity";
    /**
     * Configuration of the network the phone was on at start, captured in onCreate before any door
     * network is joined, so UpdateDataOver and quitOver can re-add it; null if that network was
     * not found among the configured ones.
     */
    private WifiConfiguration mWifiCon_old;
    private CustomProgressDialog progressDialog = null;
    private WifiManager mWifiManager;
    /**
     * Card numbers for the selected door, each left-padded to 10 characters, filled by the
     * Net_Lock_GetAllCard reply and handed to the HTTP server.
     */
    private List<String> cardData = new ArrayList<String>();
    /**
     * Attempt counter shared by CheckDoorWifi and ConnectWifi; once it exceeds 30 both give up and
     * send message -2. The exit paths set it to 31 to stop them at their next run.
     */
    private int ScanNum = 0;
    private NetInterface mNetObj;
    private ProgressBar mProgressView;
    private Context context;
    private TextView mMsgView;
    /**
     * Music-stream volume before onCreate raised it, written back on exit and after a finished
     * upload.
     */
    private int currentVolume = 0;

    /**
     * Linear search of the configured networks for an exact SSID match, returning the first hit or
     * null. Configured SSIDs are stored with surrounding double quotes, so callers pass the quoted
     * form.
     */
    private WifiConfiguration IsExsits(String SSID)
    {
        List<WifiConfiguration> existingConfigs = mWifiManager.getConfiguredNetworks();
        for (WifiConfiguration existingConfig : existingConfigs)
        {
            if (existingConfig.SSID.equals(SSID))
            {
                return existingConfig;
            }
        }
        return null;
    }

    /**
     * Calls a no-argument boolean method on the ConnectivityManager by reflection; any failure
     * (missing method, no permission) is printed and reported as false. This means "off", so
     * callers will then try to enable it.
     */
    private boolean gprsIsOpenMethod(String methodName)
    {
        Class cmClass = mCM.getClass();
        Class[] argClasses = null;
        Object[] argObject = null;
        Boolean isOpen = false;
        try
        {
            Method method = cmClass.getMethod(methodName, argClasses);
            isOpen = (Boolean) method.invoke(mCM, argObject);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return isOpen;
    }

    /**
     * Calls a one-boolean-argument method on the ConnectivityManager by reflection; a failure is
     * only printed, so the caller cannot tell whether mobile data was switched.
     */
    private void setGprsEnabled(String methodName, boolean isEnable)
    {
        Class cmClass = mCM.getClass();
        Class[] argClasses = new Class[1];
        argClasses[0] = boolean.class;
        try
        {
            Method method = cmClass.getMethod(methodName, argClasses);
            method.invoke(mCM, isEnable);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // 将整形的IP转换成字符串IP
    private String intToIp(int i)
    {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Screen stays on for the whole sync, because the sound code and Wi-Fi polling run only
        // while the activity is in front.
        setContentView(R.layout.activity_update_cards);
        context = getApplicationContext();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Raises music volume to 80% of max only if it is lower, e.g. max 15 gives 15*80/100 = 12,
        // so a volume of 9 becomes 12 and 13 stays as is.
        if (maxVolume * 80 / 100 > currentVolume) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume * 80 / 100, 0);
        }

        // NetInterface reports request results back through mHandler; this must exist before
        // getDoorList starts.
        mNetObj = new NetInterface(mHandler);
        mCM = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is switched on before the check below, which treats a null configured-network list
        // as Wi-Fi being unavailable.
        mWifiManager.setWifiEnabled(true);

        titlestr = (TextView) findViewById(R.id.titlestr);
        titlestr.setText(String.format(getResources().getString(R.string.sync_data)));
        mMsgView = (TextView) findViewById(R.id.textView1);
        mMsgView.setText(getResources().getString(R.string.str_data_conndoor));

        refresh_data = (LinearLayout) findViewById(R.id.refresh_data);
        // Hidden layout; nothing in this class makes it visible again.
        refresh_data.setVisibility(View.INVISIBLE);
        mProgressView = (ProgressBar) findViewById(R.id.progressBar1);

        progressDialog = CustomProgressDialog.createDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.str_login_sys));

        // 检查wifi是否打开
        if (mWifiManager.getConfiguredNetworks() == null)
        {
            Toast.makeText(this, R.string.str_error_wificlose, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // getSSID returns the quoted name, the same form IsExsits compares against.
        mWifiCon_old = IsExsits(mWifiManager.getConnectionInfo().getSSID());
        // Starts the door search with a fresh attempt budget.
        ScanNum = 0;
        getDoorList();
    }

    /**
     * Return button: forces ScanNum past the limit so pending scans and connects stop, puts the
     * volume back, and stops and drops the sound helper. Then it runs the same exit path as a
     * failed search.
     */
    public void ButtonClick(View v)
    {
        switch (v.getId())
        {
            case R.id.returnview:
                ScanNum = 31;
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
                if (mSndApiHelper != null){
                    mSndApiHelper.stop();
                    restoreVolume();
                    // Nulling the helper makes CheckDoorWifi skip DownDoorData and ConnectWifi
                    // skip reconnecting if either is still queued.
                    mSndApiHelper = null;
                }
                // quitOver is guarded by closeactivity, so a later -2 from a still-queued scan
                // cannot run it twice.
                mHandler.post(quitOver);
                break;
            default:
                break;
        }
    }

    /**
     * Volume to put back after ajustVolume, or -1 when ajustVolume did not change anything.
     */
    private int mCurrentVolume = -1;

    /**
     * Raises music volume to four fifths of max before the sound code plays. It keeps the old
     * level in mCurrentVolume only when it actually raised it, e.g. max 15, current 10 raises to
     * 12 and stores 10. At 12 or more it stores -1, so restoreVolume does nothing.
     */
    public void ajustVolume()
    {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mCurrentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (mCurrentVolume < max * 4 / 5)
        {
            Log.i("SyncActivity", "ajustVolume(" + (max * 4 / 5) + ")");
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max * 4 / 5, 0);
        }
        else
        {
            mCurrentVolume = -1;
        }
    }

    public void restoreVolume()
    {
        if (mCurrentVolume != -1)
        {
            Log.i("SyncActivity", "restoreVolume(" + mCurrentVolume + ")");
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrentVolume, 0);
        }
    }

    private LinearLayout refresh_data;
    private TextView titlestr;

    /**
     * Runs the door-list request off the UI thread; its answer is handled in the Net_Lock_GetList
     * case of mHandler.
     */
    private void getDoorList()
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                // 获取门禁列表
                Map<String, String> datas = new HashMap<String, String>();
                datas.put("bid", String.valueOf(SysApp.getMe().getUserInfo().UID));
                datas.put("type", "0");
                datas.put("offset", "0");
                // Page size is the user's Gate count plus DoorNum, taken from offset 0, so one
                // request is expected to cover every door.
                datas.put("limit", String.valueOf(SysApp.getMe().getUserInfo().Gate
                        + SysApp.getMe().getUserInfo().DoorNum));
                mNetObj.Common(NetInterface.Net_Lock_GetList, datas);
            }
        }).start();
    }

    private HttpServer mHttpSer;

    /**
     * Builds a new server holding every current card number and starts it on port 8080 for the
     * door unit to fetch from. Exceptions are only printed, so ConnectWifi still runs even if the
     * server failed.
     */
    private void StartHttpServer()
    {
        try
        {
            mHttpSer = new HttpServer(mHandler);
            mHttpSer.clearPara();
            for (int ii = 0; ii < cardData.size(); ii++)
            {
                mHttpSer.addPara(cardData.get(ii));
            }
            mHttpSer.execute(8080);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private AudioManager mAudioManager;

    /**
     * Raw "infos" array from the door-list reply. Its length also bounds the matching loop in
     * CheckDoorWifi.
     */
    JSONArray recData = new JSONArray();
    private int loopNum = 0;
    private String wtmpStr = "";
    /**
     * One-shot guards: closesound lets the sound be paused once, and closeactivity lets only one
     * of UpdateDataOver or quitOver run.
     */
    private boolean closesound = true, closeactivity = true;
    private boolean closea = true;
    /**
     * Set only by a completed upload; decides whether the finish path reports the update to the
     * server.
     */
    private boolean doorUpdated = false;
    private boolean isCloseDialog = true;
    /**
     * Sound helper; its positive microphone results either end the activity (255) or trigger a
     * single pause of the sound through sound_wave_stop.
     */
    SndApiHelper mSndApiHelper = new SndApiHelper()
    {
        protected void onMicResult(int ret)
        {
            if (ret > 0)
            {
                // 255 is the wrong-password reply: the activity finishes at once without restoring
                // Wi-Fi.
                if (ret == 255) // 收到密码错误信息
                {
                    Toast.makeText(SyncActivity.this, R.string.password_mistake, Toast.LENGTH_SHORT).show();
                    SyncActivity.this.finish();
                }
                else
                {
                    mHandler.sendEmptyMessage(AppConfig.sound_wave_stop);
                }
            }
        }
    };

    private ConnectivityManager mCM;

    // 主Handler
    Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            JSONObject recRoot;
            String errStr;
            switch (msg.what)
            {
                // Search or connect gave up: runs the shared exit path.
                case -2:
                {
                    mHandler.post(quitOver);
                    break;
                }
                // Polls until a network is usable again after leaving the door network. While the
                // countdown is set and the old network is not back with a nonzero IP, it re-checks
                // every 100 ms. Once any network is available it dismisses the dialog, reports a
                // finished update 200 ms later, and finishes.
                case 1:
                    synchronized (this)
                    {
                        if (isCloseDialog)
                        {
                            isCloseDialog = false;
                        }
                        if (mWifiCon_old != null)
                        {
                            ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                            if (manager.getActiveNetworkInfo() != null)
                            {
                                int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
                                // 已重新连上原来的wifi
                                if (mWifiCon_old.SSID.equals(wifiManager.getConnectionInfo().getSSID())
                                        && manager.getActiveNetworkInfo().isAvailable() && ipAddress != 0)
                                {
                                    // Back on the original network with an address: zeroing iStep
                                    // stops the countdown at its next tick.
                                    iStep = 0;
                                    if (progressDialog != null)
                                    {
                                        progressDialog.dismiss();
                                    }
                                }
                                else
                                {
                                    // Still waiting during the countdown, so it leaves the case
                                    // early and tries again shortly.
                                    if (iStep != 0)
                                    {
                                        mHandler.sendEmptyMessageDelayed(1, 100);
                                        break;
                                    }
                                }
                            }
                        }
                        // Checked even if mWifiCon_old is null or reconnected, so mobile data
                        // alone also ends the wait.
                        if (isNetworkConnected(context))
                        {
                            iStep = 0;
                            progressDialog.dismiss();
                            // update_completed runs later on the handler, so it still sends the
                            // request after finish.
                            if (doorUpdated) mHandler.postDelayed(update_completed, 200);
                            finish();
                        }
                        else
                        {
                            // No network yet: re-sends itself with no delay, so the wait repeats
                            // as fast as the queue allows.
                            mHandler.sendEmptyMessage(1);
                        }
                        break;
                    }
                case NetInterface.Net_Lock_GetList: // 请求返回数据
                {
                    recRoot = (JSONObject) msg.obj;
                    int resultCode = JsonGet.getInt(recRoot, "result");
                    // Only a positive result counts as success; otherwise the server's error text
                    // is shown and the activity stays open.
                    if (resultCode > 0) // 获取成功
                    {
                        /* 收集数据 */
                        try
                        {
                            // Each entry becomes a DoorObj in the same order, so mDoorData index
                            // ii matches recData index ii. A parse error stops the loop silently
                            // and keeps the doors added so far.
                            recData = recRoot.getJSONArray("infos");

                            for (int ii = 0; ii < recData.length(); ii++)
                            {
                                DoorObj door = new DoorObj();
                                door.ID = JsonGet.getInt(((JSONObject) recData.get(ii)), "lid");
                                door.Code = JsonGet.getStr(((JSONObject) recData.get(ii)), "first_time");
                                door.Name = JsonGet.getStr(((JSONObject) recData.get(ii)), "lock_name");
                                // The network name a door broadcasts is the user's SSIDTag
                                // followed by that door's ssid_suf; CheckDoorWifi matches scan
                                // results against this.
                                door.SSIDEnd = SysApp.getMe().getUserInfo().SSIDTag
                                        + JsonGet.getStr(((JSONObject) recData.get(ii)), "ssid_suf");
                                door.inactive_card = JsonGet.getInt(((JSONObject) recData.get(ii)), "inactive_card");
                                // first_time is read twice: as a string for Code and as an int
                                // converted to a date string for UpTime.
                                door.UpTime = ComUtils.dateToStr(ComUtils.intToDate(JsonGet.getInt(((JSONObject) recData.get(ii)),
                                        "first_time")));
                                mDoorData.add(door);
                            }
                        }
                        catch (Exception e)
                        {
                        }
                    }
                    else
                    {
                        errStr = JsonGet.getUStr(recRoot, "error");
                        Toast.makeText(SyncActivity.this, errStr, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // Any returned door starts the scan loop; an empty list ends the activity with
                    // a message.
                    if (recData.length() > 0)
                    {
                        mHandler.post(CheckDoorWifi);
                    }
                    else {
                        Toast.makeText(SyncActivity.this, R.string.none_door, Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                    }
                    break;
                }
                case NetInterface.Net_Lock_GetAllCard: // 卡号数据返回
                {
                    recRoot = (JSONObject) msg.obj;
                    // A failed card request shows the server error and leaves the activity open,
                    // with no server started.
                    if (JsonGet.getInt(recRoot, "result") <= 0)
                    {
                        errStr = JsonGet.getUStr(recRoot, "error");
                        Toast.makeText(SyncActivity.this, errStr, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    cardData.clear();
                    try
                    {
                        String recDatat = recRoot.getString("card_text");
                        // An empty card_text leaves cardData empty, which leads to the no-update
                        // message below.
                        if (!recDatat.equals(""))
                        {
                            if (recData.length() > 15)
                            {
                                recDatat = recDatat.substring(0, recDatat.length() - 1);
                            }
                            String[] temp = recDatat.split(",");
                            for (int ii = 0; ii < temp.length; ii++)
                            {
                                String cardnum = temp[ii];
                                // 卡号补足10位
                                while (cardnum.length() < 10)
                                {
                                    cardnum = "0" + cardnum;
                                }
                                cardData.add(cardnum);
                            }
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    // Continues only if there are cards and the user has not quit. ScanNum is
                    // reset so ConnectWifi gets its own 30 attempts.
                    if (cardData.size() > 0 && ScanNum <= 30)
                    {
                        ScanNum = 0;
                        StartHttpServer();
                        mHandler.post(ConnectWifi);
                        break;
                    }
                    Toast.makeText(SyncActivity.this, R.string.str_data_noupdate, Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                }
                case NetInterface.Net_Exception_Error:
                    Toast.makeText(SyncActivity.this, R.string.str_error_network, Toast.LENGTH_SHORT).show();
                    break;
                case NetInterface.Net_Submit_Data_Error:
                    Toast.makeText(SyncActivity.this, R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
                    break;
                case NetInterface.Net_IO_Error:
                    Toast.makeText(SyncActivity.this, R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
                    break;
                case NetInterface.Net_URL_Error:
                    Toast.makeText(SyncActivity.this, R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
                    break;
                // Upload to the door finished: moves to the restore path.
                case AppConfig.AP_DOWN_OVER:
                {
                    mHandler.post(UpdateDataOver);
                    break;
                }
                case AppConfig.sound_wave_stop:
                    synchronized (this)
                    {
                        // Pauses the sound helper only on the first stop message; later ones are
                        // ignored.
                        if (closesound)
                        {
                            closesound = false;
                            if (mSndApiHelper != null)
                            {
                                mSndApiHelper.pause();
                            }
                        }
                        break;
                    }
                default:
                    break;
            }
        }
    };

    private List<DoorObj> mDoorData = new ArrayList<DoorObj>();

    /**
     * Countdown value shown in the dialog: 10 on exit paths, -1 initially, and set to 0 by message
     * 1 to stop it.
     */
    int iStep = -1;

    /**
     * Ticks once a second. From iStep = 10 it shows 10, 9 ... 1, then decrements to 0 and on the
     * next run to -1, which ends the chain. The dialog is shown only while iStep is 9 or more.
     */
    Runnable mRefreshCountdown = new Runnable()
    {
        public void run()
        {
            if (iStep > 0)
            {
                progressDialog.setMessage(String.format(getResources().getString(R.string.save_the_data), iStep));
                if (iStep >= 9)
                {
                    progressDialog.show();
                }
                mHandler.postDelayed(this, 1000);
            }
            iStep--;
        }
    };

    /**
     * Requests the card list for DoorID, which CheckDoorWifi set just before posting this; the
     * reply arrives as Net_Lock_GetAllCard.
     */
    Runnable DownDoorData = new Runnable()
    {
        public void run()
        {
            Map<String, String> datas = new HashMap<String, String>();
            datas.put("bid", String.valueOf(SysApp.getMe().getUserInfo().UID));
            datas.put("lid", String.valueOf(DoorID));
            mNetObj.Common(NetInterface.Net_Lock_GetAllCard, datas);
        }
    };

    /**
     * Runs once after a finished upload. It marks the door as updated, restores volume, and
     * forgets the door network so the phone does not rejoin it. It also turns mobile data on if it
     * reads as off and re-adds the saved network. Then it starts the countdown and the reconnect
     * poll.
     */
    Runnable UpdateDataOver = new Runnable()
    {
        public void run()
        {
            synchronized (this)
            {
                if (closeactivity)
                {
                    closeactivity = false;
                    doorUpdated = true;
                    Toast.makeText(SyncActivity.this, R.string.str_data_apdownover, Toast.LENGTH_SHORT).show();
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
                    // 删除当前门禁wifi,防止自动加入此热点
                    WifiConfiguration mWifiCon_door = IsExsits("\"" + SSID + "\"");
                    // The door network was added by ConnectWifi, so its configuration is expected
                    // to exist here.
                    int wcgID = mWifiCon_door.networkId;
                    mWifiManager.removeNetwork(wcgID);
                    mWifiManager.disableNetwork(wcgID);
                    mWifiManager.disconnect();

                    boolean isOpen = gprsIsOpenMethod("getMobileDataEnabled");
                    if (!isOpen)
                    {
                        setGprsEnabled("setMobileDataEnabled", true);
                    }
                    // 重启
                    if (mWifiCon_old != null)
                    {
                        // The original configuration is added again, enabled and saved so the
                        // phone returns to it after the door network is removed.
                        mWifiManager.startScan();
                        int wcgID2 = mWifiManager.addNetwork(mWifiCon_old);
                        mWifiManager.enableNetwork(wcgID2, true);
                        mWifiManager.reconnect();
                        mWifiManager.saveConfiguration();
                    }
                    // 显示一个圆圈
                    iStep = 10;
                    // Countdown and message 1 run together: message 1 ends the wait and zeroes
                    // iStep as soon as a network is back.
                    mHandler.post(mRefreshCountdown);
                    mHandler.sendEmptyMessage(1);
                }
            }
        }
    };

    /**
     * True only when there is an active network that reports itself available; a null context or
     * no active network gives false.
     */
    public boolean isNetworkConnected(Context context)
    {
        if (context != null)
        {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null)
            {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * Exit path used when the search gives up or the user leaves. Unlike UpdateDataOver it checks
     * that a door network was ever added, does not mark an update, and shows the no-Wi-Fi message.
     * Otherwise it restores connectivity the same way.
     */
    Runnable quitOver = new Runnable()
    {
        public void run()
        {
            synchronized (this)
            {
                if (closeactivity)
                {
                    closeactivity = false;
                    Toast.makeText(SyncActivity.this, R.string.no_wifi, Toast.LENGTH_SHORT).show();
                    // 删除当前门禁wifi
                    WifiConfiguration mWifiCon_door = IsExsits("\"" + SSID + "\"");
                    if (mWifiCon_door != null)
                    {
                        int wcgID = mWifiCon_door.networkId;
                        mWifiManager.removeNetwork(wcgID);
                        mWifiManager.disableNetwork(wcgID);
                        mWifiManager.disconnect();
                    }
                    boolean isOpen = gprsIsOpenMethod("getMobileDataEnabled");
                    if (!isOpen)
                    {
                        setGprsEnabled("setMobileDataEnabled", true);
                    }
                    // 重启
                    if (mWifiCon_old != null)
                    {
                        mWifiManager.startScan();
                        int wcgID2 = mWifiManager.addNetwork(mWifiCon_old);
                        mWifiManager.enableNetwork(wcgID2, true);
                        mWifiManager.reconnect();
                        mWifiManager.saveConfiguration();
                    }
                    // 显示一个圆圈
                    iStep = 10;
                    mHandler.post(mRefreshCountdown);
                    mHandler.sendEmptyMessage(1);
                }
            }
        }
    };

    // 更新完成，开始生效
    Runnable update_completed = new Runnable()
    {
        public void run()
        {
            Map<String, String> datas = new HashMap<String, String>();
            datas.put("bid", String.valueOf(SysApp.getMe().getUserInfo().UID));
            datas.put("lid", String.valueOf(DoorID));
            mNetObj.Common(NetInterface.Net_Lock_Win, datas);
        }
    };

    /**
     * Description:延迟扫描
     */
    Runnable CheckDoorWifi = new Runnable()
    {
        public void run()
        {
            if (ScanNum > 30)
            {
                mHandler.sendEmptyMessage(-2);
            }
            else
            {
                // 获取门禁名字,查看属于哪个门禁
                final boolean res = mWifiManager.startScan();
                if (res)
                {
                    List<ScanResult> wifiList = mWifiManager.getScanResults();
                    for (int i = 0; i < wifiList.size(); i++)
                    {
                        ScanResult result = wifiList.get(i);
                        xLog.i(TAG, "SSID:" + result.SSID + "   BSSID:" + result.BSSID);
                        // 判断门禁
                        for (int ii = 0; ii < recData.length(); ii++)
                        {
                            // Relies on mDoorData having an entry at each index of recData, as the
                            // door-list parsing adds them in order.
                            if (result.SSID.equals(mDoorData.get(ii).SSIDEnd))
                            {
                                SSID = mDoorData.get(ii).SSIDEnd;
                                DoorID = mDoorData.get(ii).ID;
                                // 找到需要连接的wifi，进行连接
                                if (ScanNum <= 30)
                                {
                                    if (mSndApiHelper != null)
                                    {
                                        // 需发送数据给门禁
                                        mHandler.post(DownDoorData);
                                    }
                                }
                                // Returning here skips both the reschedule and the ScanNum
                                // increment.
                                return;
                            }
                        }
                    }
                    mHandler.postDelayed(this, 1000);
                }
                else
                {
                    mHandler.postDelayed(this, 1000);
                }
                // Runs after the reschedule is posted; the next pass runs later on the same
                // thread, so it sees the increased value.
                ScanNum++; // 扫描次数统计
            }
        }
    };
    /**
     * Door network name without quotes, as in SSIDEnd; quotes are added where it is compared with
     * configured networks.
     */
    private String SSID;
    private int DoorID;
    private String DoorName;

    /**
     * Sound helper follows the activity: resumed and paused with it, and stopped on destroy if it
     * still exists.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if (mSndApiHelper != null)
            mSndApiHelper.resume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (mSndApiHelper != null)
            mSndApiHelper.pause();
    }

    @Override
    protected void onDestroy()
    {
        if (mSndApiHelper != null)
            mSndApiHelper.stop();
        super.onDestroy();
    }

    // 连接到门禁WiFi
    Runnable ConnectWifi = new Runnable()
    {
        public void run()
        {
            xLog.i(TAG, "Cur SSID:" + mWifiManager.getConnectionInfo().getSSID() + "    Con SSID:" + SSID);
            // No SSID yet: waits without using up an attempt.
            if (mWifiManager.getConnectionInfo().getSSID() == null)
            {
                mHandler.postDelayed(ConnectWifi, 2000);
            }
            else
            {
                int ssidint = mWifiManager.getConnectionInfo().getSSID().length();
                // Strips the surrounding quotes, e.g. "\"ABC\"" becomes ABC, to compare with the
                // unquoted SSID.
                String ssidstr = mWifiManager.getConnectionInfo().getSSID().substring(1, ssidint - 1);
                int ipAddress = mWifiManager.getConnectionInfo().getIpAddress();
                String ip = intToIp(ipAddress);
                if (ssidstr.equals(SSID) && ip.contains("192.168.1"))
                {
                    mMsgView.setText(getResources().getString(R.string.str_data_downing));
                    // Fixed code string played to the door; it does not come from the card data.
                    wtmpStr = "6812345678";
                    ajustVolume();
                    if (mSndApiHelper != null)
                    {
                        mSndApiHelper.start();
                        mSndApiHelper.clearCodes();
                        mSndApiHelper.playCode(wtmpStr);
                    }
                }
                else if (++ScanNum > 30)
                {
                    mHandler.sendEmptyMessage(-2);
                }
                else if (mSndApiHelper != null)
                {
                    // wifi连接配置信息
                    WifiConfiguration config = new WifiConfiguration();
                    // Open network with no key; the SSID is quoted as WifiConfiguration requires.
                    config.SSID = "\"" + SSID + "\"";
                    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    config.wepTxKeyIndex = 0;
                    WifiConfiguration added = IsExsits(config.SSID);
                    // Reuses an existing configuration for the door network instead of adding a
                    // duplicate on every retry.
                    int wcgID = added != null ? added.networkId : mWifiManager.addNetwork(config);
                    mWifiManager.enableNetwork(wcgID, true);
                    mWifiManager.reconnect();
                    mHandler.postDelayed(ConnectWifi, 2000);
                }
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back key does the same as the return button; repeated key events from holding the key
        // are ignored.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
        {
            ScanNum = 31;
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
            if (mSndApiHelper != null){
                mSndApiHelper.stop();
                restoreVolume();
                mSndApiHelper = null;
            }
            mHandler.post(quitOver);
        }
        return false;
    }
}
