/*
 * Encodes the door's passphrase and sort extras as sound and then closes itself. onCreate reads
 * the intent extras and checks Wi-Fi, then delete_reset starts a background thread that writes up
 * to four SndApi buffers to an AudioTrack. The worker, the return button and the back key share
 * the keepSending flag: clearing it stops the loop early. When the worker finishes, it posts
 * message 0 to mHandler so that finish runs on the main thread.
 */
package com.velsalio.ecardkeyb.dooroperation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velsalio.ecardkeyb.R;
import com.velsalio.ecardkeyb.SysApp;
import com.belnolio.sndapi.SndApi;

public class DeletedoorActivity extends Activity{
	
	protected static final String TAG = "DeletedoorActivity";
	
	private int DoorID;
	private String DoorName;
	private String passphrase;
	private String sort;
	private String SSID;
	
	private WifiManager mWifiManager;
	private ProgressBar mProgressView;
	private TextView mMsgView;
	private TextView titlestr;
	private LinearLayout refresh_data;
	
	private int    loopNum = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_cards);
		
		mWifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		titlestr = (TextView)findViewById(R.id.titlestr);
		titlestr.setText(String.format(getResources().getString(R.string.delete_door)));
		
		refresh_data = (LinearLayout)findViewById(R.id.refresh_data);
		refresh_data.setVisibility(View.INVISIBLE);
		
		mProgressView = (ProgressBar)findViewById(R.id.progressBar1);
		mMsgView	=	(TextView)findViewById(R.id.textView1);
		
		mMsgView.setText(String.format(getResources().getString(R.string.delete_door)));
		
		Intent intent = this.getIntent();
		DoorID = intent.getIntExtra("ID", 0);
		DoorName = intent.getStringExtra("Name");
		passphrase = intent.getStringExtra("passphrase");
		sort = intent.getStringExtra("sort");
		
		// The network name is the account's SSIDTag prefix joined to this door's SSIDEnd extra.
		SSID	=	SysApp.getMe().getUserInfo().SSIDTag+intent.getStringExtra("SSIDEnd");
		
		// A null list of configured networks ends the screen with a toast before any sound is
		// sent.
		if(mWifiManager.getConfiguredNetworks() == null){
			Toast.makeText(this, R.string.str_error_wificlose, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		delete_reset();
		
	}
	
	public void ButtonClick(View v){
		switch (v.getId()) {
		case R.id.returnview:
			keepSending = false;
			finish();
			break;
		}
	}
	
	// 通过声波发送删除门锁的指令，最多发送4次
	private void delete_reset(){
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				char[] HexEnum = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
	                    'A', 'B', 'C', 'D', 'E', 'F'};
				String msg_passphrase_sort = "";
				short[] buffer;
					try {
						// One mono 16-bit stream at 44100 Hz with a 44100-byte buffer, opened once
						// and reused for every repetition.
						AudioTrack mAudio=new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
								AudioFormat.CHANNEL_CONFIGURATION_MONO,
								AudioFormat.ENCODING_PCM_16BIT, 44100,
								AudioTrack.MODE_STREAM);
						mAudio.play();
						
						// Stops after the fourth write because loopNum goes 0 to 3 before the
						// break. It stops sooner if keepSending is cleared by the return
						// button or the back key.
						while(keepSending) {
							// The message is "8", then one hex digit equal to the passphrase
							// length plus 2, then the passphrase and sort. For example, a
							// 6-character passphrase picks HexEnum[8] = '8', giving "88" followed
							// by the passphrase and sort.
							msg_passphrase_sort = "8"+HexEnum[passphrase.length() + 2]+
									passphrase+sort;
							
							buffer = SndApi.Make(msg_passphrase_sort,1);
							// A null buffer from SndApi.Make is skipped, but that repetition still
							// counts toward the limit.
							if(buffer != null){
								mAudio.write(buffer, 0, buffer.length);
							}
							if(loopNum == 3) {
								break;
							}
							loopNum++;
							Thread.sleep(20);
						}
						mAudio.stop();
						mAudio.release();
						// Sent whether the loop ended by count or because keepSending was cleared.
						mHandler.sendEmptyMessage(0);
						
						
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
			}
		}).start();
	}
	boolean keepSending = true;
	/**
	 * Bound to the main thread's looper because the activity is constructed there.
	 */
	Handler mHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	        switch(msg.what) {
	        	case 0:
	        		keepSending = false;
	        		finish();
	        		break;
	        }
	    }
    };
    /**
     * Clearing keepSending lets the worker leave its loop at the next check instead of sending the
     * remaining repetitions.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Returning false leaves the default key handling in place.
    	if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
    		keepSending = false;
			finish();
    	}
    	return false;
    }
}
