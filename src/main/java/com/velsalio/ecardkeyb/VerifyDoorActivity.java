/*
 * Sounds a door's passphrase and waits for confirmation that the door was set up, then reports
 * success to the caller. Intent extras choose between an "add" flow and an existing-door flow. An
 * empty passphrase switches to open-door mode, where the passphrase is fetched from the server
 * through NetInterface, whose replies arrive on mHandler. Tapping the lock image encodes the
 * passphrase and hands it to SndApiHelper. A microphone result or button1 starts a ten-second
 * countdown and message 1, which polls Wi-Fi and connectivity on mHandler until the activity can
 * finish. Volume is raised while sounding and put back on success or stop.
 */
package com.velsalio.ecardkeyb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velsalio.ecardkeyb.dooroperation.ChangedoorActivity;
import com.velsalio.ecardkeyb.libs.JsonGet;
import com.velsalio.ecardkeyb.libs.NetInterface;
import com.velsalio.ecardkeyb.view.CustomProgressDialog;
import com.belnolio.sndapi.SndApiHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VerifyDoorActivity extends Activity
{
	private Context context;
	private int suspend = 0; //播放状态，0为暂停，1为播放中
	/**
	 * Captured in onCreate before the stream is raised; message 1 writes it back on success.
	 */
	private int currentVolume = 0;//初始音量
	private int latencytime = 0;
	private String passphrase = "";
	private String accessname = "";
	private String  mDoorName = "",mWifiName  = "";
	private ImageView mLockBnt;
    private NetInterface mNetObj;
    private String source  = "";
    private String DoorName  = "";
    private int DoorID ;
    private String SSID = "" ;
    private String wtmpStr = "";
	/**
	 * ajustVolume stores the pre-raise level here, or -1 when it raised nothing, and restoreVolume
	 * writes it back only when it is not -1.
	 */
	private int mCurrentVolume = -1; // default to bad value
	/**
	 * Only the first play builds and queues the code; later taps resume the helper instead.
	 */
	private boolean first_time = true ;
	private CustomProgressDialog progressDialog = null ;
    private boolean isCloseDialog = true ;
	private AudioManager mAudioManager ;
	/**
	 * True when started with an empty passphrase; then back finishes at once instead of showing a
	 * reminder.
	 */
	private boolean isopendoor = false ;//开门还是配置个门，开门onkey 
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verify_door);
		mNetObj = new NetInterface(mHandler);
		context = getApplicationContext();
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);  
		int maxVolume= mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        currentVolume= mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// (maxVolume*80)/100 rounds down: with a maximum of 15 the target is 12, so a level of 7
		// is raised to 12 and a level of 13 is left alone.
		if((maxVolume *80)/100 > currentVolume)
		{
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,(maxVolume *80)/100, 0);
		}
		mLockBnt = (ImageView)findViewById(R.id.imageView1);
		Intent intent = this.getIntent();
		source = intent.getStringExtra("source");
		// Only "add" carries the names used to return to AddDoorActivity; any other source
		// supplies the door ID used by the server requests, so DoorID stays 0 in the add flow.
		if(source.equals("add"))
		{
			passphrase = intent.getStringExtra("passphrase");
			accessname = intent.getStringExtra("accessname");
			mDoorName = intent.getStringExtra("mDoorName");
			mWifiName = intent.getStringExtra("mWifiName");
		}
		else
		{
			passphrase = intent.getStringExtra("passphrase");
			DoorID = intent.getIntExtra("ID", 0);
			DoorName = intent.getStringExtra("Name");
			SSID = intent.getStringExtra("SSIDEnd");
		}
        progressDialog = CustomProgressDialog.createDialog(VerifyDoorActivity.this); 
        progressDialog.setMessage(getResources().getString(R.string.str_login_sys));
        // Open-door mode shows the address and footer, hides the configure controls, and asks the
        // server for the passphrase, which arrives as Net_Lock_QueryPass.
        if(passphrase.equals(""))
        {
        	isopendoor = true ;
	   		   TextView textview1 = (TextView) findViewById(R.id.textview1);
	           TextView HeadTitletextView = (TextView) findViewById(R.id.HeadTitletextView);
	   		   LinearLayout function_button = (LinearLayout) findViewById(R.id.function_button);
	   		   LinearLayout FootLayout = (LinearLayout) findViewById(R.id.FootLayout);
	   		   TextView AddrtextView = (TextView) findViewById(R.id.AddrtextView);
	   		   
	   		   AddrtextView.setText(SysApp.getMe().getUserInfo().Address);
			   HeadTitletextView.setText(String.format(getResources()
					.getString(R.string.open_door)));
			   FootLayout.setVisibility(LinearLayout.VISIBLE);
			   textview1.setVisibility(LinearLayout.INVISIBLE);
			   function_button.setVisibility(LinearLayout.INVISIBLE); 
	           mHandler.post(DownDoorData); 
        }
	}
	/**
	 * Returns false for a null context or when there is no active network; otherwise it returns
	 * whether the active network is available.
	 */
	public boolean isNetworkConnected(Context context) 
	{
		if (context != null) 
		{
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null) 
			{
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}
	SndApiHelper mSndApiHelper = new SndApiHelper()
	{
		@Override
		protected void onMicResult(int passwdIdx)
		{
			// Zero and negative indexes are ignored, 255 shows a password error, and any other
			// positive index starts the same countdown and polling as button1.
			if (passwdIdx > 0)
			{
				if (passwdIdx != 255)// 255 == error
				{
					iStep = 10;
					mHandler.post(mRefreshCountdown);
					mHandler.sendEmptyMessage(1);
				}
				else
					Toast.makeText(VerifyDoorActivity.this,R.string.password_mistake,Toast.LENGTH_SHORT).show();
			}
		}
	};
	int iStep = -1;
	
	/**
	 * Each run shows iStep in the dialog and reposts itself a second later while iStep is above 0,
	 * then decrements it. Starting at 10 it shows 10, 9, down to 1, and the run at 0 only moves
	 * iStep to -1. Message 1 setting iStep to 0 stops it at the next run.
	 */
	Runnable mRefreshCountdown = new Runnable()
	{
		public void run()
		{
			if(iStep > 0)
			{
				progressDialog.setMessage(String.format(getResources().getString(R.string.save_the_data), iStep));
				// show() is called only on the first two ticks (10 and 9); later ticks just update
				// the message.
				if(iStep < 9)
    			{
				}
				else
				{
					progressDialog.show();
				}
				mHandler.postDelayed(this, 1000);
			}
			iStep--;
		}
	};
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Message 1 is the confirmation poll; the other cases handle NetInterface results and
			// errors.
			switch (msg.what)
			{
			case 1:
		        synchronized(this)
		        {
		        	if(isCloseDialog)
		        	{
		        		 isCloseDialog = false ;
		        	}
		        	// When a saved Wi-Fi configuration exists, success first needs the phone back
		        	// on that SSID with a nonzero IP; a match sets iStep to 0 so the countdown
		        	// ends.
		        	if(ChangedoorActivity.mWifiCon_old != null)
		        	{
		        		ConnectivityManager manager=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    		        WifiManager mWifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
	    		        if(manager.getActiveNetworkInfo() != null)
                		{
    					    int ipAddress = mWifiManager.getConnectionInfo().getIpAddress();
							if(ChangedoorActivity.mWifiCon_old.SSID.equals(mWifiManager.getConnectionInfo().getSSID()) && manager.getActiveNetworkInfo().isAvailable() && ipAddress != 0)
							{
								iStep = 0 ;
								if(progressDialog != null)
									progressDialog.dismiss();
							}
							else
							{
								// Each retry resends message 1 100 ms later, so the handler
								// thread is not blocked while it waits.
				                // Retries go on until the saved SSID has a nonzero IP or the
				                // countdown reaches 0, which falls through to the connectivity
				                // check.
				                if(iStep != 0)
				                {
				        		   mHandler.sendEmptyMessageDelayed(1, 100);
								   break;
				                }
							}
                		}
		        	}
		        	
		        	// Reached after a matched SSID, when there is no saved configuration or no
		        	// active network, or once the countdown has reached 0.
		        	if(isNetworkConnected(context))
		        	{
		        		// Ends the countdown and closes its dialog before the activity finishes.
		        		iStep = 0 ;
		        		progressDialog.dismiss();
		        		// Puts back the level saved in onCreate; restoreVolume then applies the
		        		// level saved by ajustVolume if it raised anything.
		        		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,currentVolume, 0);
		   		        // The completion report goes out 200 ms later and carries the user ID and
		   		        // door ID as bid and lid.
		   		        mHandler.postDelayed(update_completed, 200) ;
		        		mSndApiHelper.stop();
			    	    restoreVolume();
			    	    // If MainActivity is alive the result returns to it; otherwise a new
			    	    // MainActivity is started with source "add".
			    	    if(MainActivity.isActive)
			    	    {
							Intent resultIntent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putString("result", "ok");
							resultIntent.putExtras(bundle);
							VerifyDoorActivity.this.setResult(RESULT_OK, resultIntent);
							Toast.makeText(VerifyDoorActivity.this,R.string.successful_configuration,Toast.LENGTH_SHORT).show();
							VerifyDoorActivity.this.finish();
			    	    }
			    	    else
			    	    {
							Intent resultIntent = new Intent(VerifyDoorActivity.this, MainActivity.class);
							resultIntent.putExtra("source", "add");
							startActivity(resultIntent);
							VerifyDoorActivity.this.finish();
							Toast.makeText(VerifyDoorActivity.this,R.string.successful_configuration,Toast.LENGTH_SHORT).show();
			    	    }
		        	}
		        	else
		        	{
		        		   // Without a connection, message 1 is queued again at once, so the check
		        		   // repeats on the next handler turn with no delay.
		        		   mHandler.sendEmptyMessage(1);
		        		   break;
		        	}
		        }
				break;
			case NetInterface.Net_Lock_QueryPass:
				JSONObject recRoot = (JSONObject) msg.obj;
				int result = JsonGet.getInt(recRoot, "result");
				// A result of 0 or less shows the server's error text; a positive result stores
				// the passphrase so the lock image can play it.
				if (result <= 0)
				{
					String errStr = JsonGet.getUStr(recRoot, "error");			
					Toast.makeText(VerifyDoorActivity.this, errStr, Toast.LENGTH_SHORT)
							.show();
				}
				else
				{
					passphrase = JsonGet.getStr(recRoot, "passphrase");
				}
				break;
			case NetInterface.Net_Submit_Data_Error:
				Toast.makeText(VerifyDoorActivity.this,R.string.str_error_net_submit,Toast.LENGTH_SHORT).show();
				break;
			case NetInterface.Net_URL_Error:
				Toast.makeText(VerifyDoorActivity.this,R.string.str_error_net_url,Toast.LENGTH_SHORT).show();
				break;
			case NetInterface.Net_IO_Error:
				Toast.makeText(VerifyDoorActivity.this,R.string.str_error_net_io,Toast.LENGTH_SHORT).show();
				break;
			case NetInterface.Net_Exception_Error:
				Toast.makeText(VerifyDoorActivity.this,R.string.str_error_network,Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
	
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
	 * Asks the server for this door's passphrase; the reply is handled as Net_Lock_QueryPass.
	 */
	Runnable DownDoorData = new Runnable()
	{
		public void run()
		{
		    Map<String, String> datas = new HashMap<String, String>();			
		    datas.put("bid", String.valueOf(SysApp.getMe().getUserInfo().UID));
		    datas.put("lid", String.valueOf(DoorID));			
		    mNetObj.Common(NetInterface.Net_Lock_QueryPass, datas);
		}
	};
	public void ButtonClick(View v)
	{
		Intent intent;
		switch (v.getId())
		{

		// Starts the same countdown and polling as a microphone confirmation.
		case R.id.button1:
			    iStep = 10; // 秒
			    mHandler.post(mRefreshCountdown);
			    mHandler.sendEmptyMessage(1);
			break;
		case R.id.button2:
			    // In the add flow the entered details are handed to a new AddDoorActivity;
			    // otherwise the caller just receives "ok".
			    if(source.equals("add"))
			    {
					intent = new Intent(this, AddDoorActivity.class);
					intent.putExtra("accessname",accessname);
					intent.putExtra("mDoorName", mDoorName);
					intent.putExtra("passphrase", passphrase);
					intent.putExtra("mWifiName", mWifiName);
	                startActivity(intent);
	        		this.finish();
			    }
		        else
				{					
					Intent resultIntent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("result", "ok");
					resultIntent.putExtras(bundle);
					this.setResult(RESULT_OK, resultIntent);
					this.finish();				
				}
			break;
		case R.id.imageView1:
			// Nothing plays until a passphrase is known, which in open-door mode means the server
			// reply has arrived.
			if(!passphrase.equals(""))
			{
				if (suspend == 0)
				{
					mLockBnt.setImageResource(R.drawable.voice_start_03);
					suspend = 1;

					if (first_time)
					{
						first_time = false;
						// The code is "5", then the HexEnum entry indexed by the passphrase
						// length, then the passphrase, so the length must be a valid index into
						// HexEnum.
						wtmpStr = "5"+NetInterface.HexEnum[passphrase.length()]
								+ passphrase;
						// Volume is raised before the helper is started and emptied, and only then
						// is the code queued.
						ajustVolume();
						mSndApiHelper.start();
						mSndApiHelper.clearCodes();
						mSndApiHelper.playCode(wtmpStr);
					}
					else
					{
						mSndApiHelper.resume();
					}
				}
				else
				{
					mLockBnt.setImageResource(R.drawable.voice_stop_03);
					suspend = 0;

					mSndApiHelper.pause();
				}
			}
			break;
		}
	}
	/**
	 * With a maximum of 15 the target is 12: a level of 7 is raised to 12 and saved for
	 * restoreVolume. onCreate already raises to the same integer target, so unless the level was
	 * lowered since, this finds it at 12 or more and saves -1.
	 */
	public void ajustVolume()
	{
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		mCurrentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		if (mCurrentVolume < (maxVolume * 4 / 5))
		{
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume * 4 / 5, 0);
		} 
		else
		{
			mCurrentVolume = -1; // default, restoreVolume do nothing
		}
	}

	public void restoreVolume()
	{
		if (mCurrentVolume != -1)
		{
			AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrentVolume, 0);
		}

	}
	@Override
	protected void onResume()
	{
		super.onResume();
		// Pairs with onPause so sounding stops while the activity is hidden and continues on
		// return.
		mSndApiHelper.resume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		mSndApiHelper.pause();
	}

	@Override
	protected void onStop()
	{
		// Stops the helper and restores the volume raised by ajustVolume whenever the activity
		// leaves the screen.
		mSndApiHelper.stop();
		restoreVolume();
		super.onStop();
	}
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        // Only the first back event of a press counts: open-door mode finishes, configure mode
        // shows a reminder, and the method returns false either way.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) 
        {
        	if(isopendoor)
        	{
        		this.finish();
        	}
        	else
        	{
        	Toast.makeText(this,R.string.str_reminder, Toast.LENGTH_SHORT).show();
        	}
        }
		return false;
    }
}
