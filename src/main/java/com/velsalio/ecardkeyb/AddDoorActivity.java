/*
 * Lets the user name a new lock, pick one of two kinds from a drop-down popup and submit it to the
 * server on a background thread. The NetInterface reply comes back to mHandler on the main thread.
 * On success it bumps the user's Gate or DoorNum count, builds the SSID from the user's SSIDTag
 * plus the returned suffix, and opens ChangedoorActivity for a result. An OK result from that
 * screen is handed back to this activity's caller. When the user has no gates or doors yet, the
 * return button is hidden and Back must be pressed twice within two seconds to exit the app.
 */
package com.velsalio.ecardkeyb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.velsalio.ecardkeyb.data.DoorObj;
import com.velsalio.ecardkeyb.dooroperation.ChangedoorActivity;
import com.velsalio.ecardkeyb.libs.DataCrypto;
import com.velsalio.ecardkeyb.libs.JsonGet;
import com.velsalio.ecardkeyb.libs.NetInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class AddDoorActivity extends Activity {
	private PopupWindow popupWindow;
	protected static final String TAG = "AddDoorActivity";
	private TextView accessname,titlestr;
	private NetInterface mNetObj;
	private EditText mDoorName;
	private Button mSubmitView;
	private LinearLayout selectaccess,refresh_data;
	/**
	 * Suffix sent as ssid_suf; it starts as the first five characters of an MD5 of the current
	 * time and is replaced by the server's ssid_suf on success.
	 */
	private String mWifiName="";
	private String SSID="";
	private String DoorID="";
	/**
	 * Server sort value in hex, padded with a leading zero when it is not two characters long,
	 * e.g. 10 gives "a" and then "0a", while 16 gives "10" unchanged.
	 */
	private String sort="";
	private ProgressDialog mWaitDialog = null;
	/**
	 * Sum of Gate and DoorNum taken once in onCreate; zero hides the return button and makes Back
	 * use the double-press exit.
	 */
	private int gatecount=0;
	/**
	 * Two fixed choices; a row's list position is the index that handler uses to read the chosen
	 * entry back.
	 */
	List<DoorObj> DoorObjdata=new ArrayList<DoorObj>();	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==RESULT_OK){
		    Intent resultIntent= new Intent();
            Bundle bundle= new Bundle();
            bundle.putString("result", "ok");
            resultIntent.putExtras(bundle);
            AddDoorActivity.this.setResult(RESULT_OK, resultIntent);
		    AddDoorActivity.this.finish ();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_door);
		ExitApplication.getInstance().addActivity(this);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mNetObj = new NetInterface(mHandler);
		refresh_data=(LinearLayout) findViewById (R.id.refresh_data);
		refresh_data.setVisibility(View.INVISIBLE);
		titlestr=(TextView) findViewById (R.id.titlestr);
		titlestr.setText(getResources().getString(R.string.lable_menu_addclock));
		// Read only here, so the increments made in mHandler after a successful add do not change
		// it while this screen is open.
		gatecount=SysApp.getMe().getUserInfo().Gate+SysApp.getMe().getUserInfo().DoorNum;
		if(gatecount==0){
			LinearLayout returnview=(LinearLayout) findViewById (R.id.returnview);
			returnview.setVisibility(View.INVISIBLE);
		}
		
		// Entry 0's text is also the string that addDoor compares accessname against to choose the
		// request type.
		DoorObj DoorObjinfo=new DoorObj();
		DoorObjinfo.Name=getResources().getString(R.string.str_select_doorone);
		DoorObjdata.add(DoorObjinfo);
		
		DoorObjinfo=new DoorObj();
		DoorObjinfo.Name=getResources().getString(R.string.str_select_doortwo);
		DoorObjdata.add(DoorObjinfo);
		
		accessname=(TextView) findViewById (R.id.accessname);
		selectaccess=(LinearLayout) findViewById (R.id.selectaccess);
		selectaccess.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				show_list(v,DoorObjdata);		
			}});
		mDoorName=(EditText) findViewById (R.id.editText1);
		mSubmitView=(Button) findViewById (R.id.Submitbutton);
	    // Provisional suffix only; a successful reply overwrites it with the server's ssid_suf.
	    mWifiName=DataCrypto.getMD5(String.valueOf(System.currentTimeMillis())).substring(0, 5);	
	}
	/**
	 * The popup takes the anchor's width and drops 4 px below it. Focusable and outside-touchable
	 * let a tap elsewhere close it, and a chosen row goes through MyItemListener.
	 */
	public void show_list(View anchor, List<DoorObj> data) {
		View view = LayoutInflater.from(this).inflate(R.layout.view_addcard_list, null);		
		ListView list = (ListView) view.findViewById(R.id.list);
		AddCardAdapter mAdapter=new AddCardAdapter(this,data);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new MyItemListener());
		popupWindow = new PopupWindow(view, anchor.getWidth(),LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_black));
		popupWindow.showAsDropDown(anchor, 0, 4);
	}
	/**
	 * Submit rejects an empty name with a toast. Otherwise it disables the button and shows the
	 * wait dialog before addDoor, so repeat taps cannot send a second request until mHandler
	 * re-enables the button.
	 */
	public void ButtonClick(View v) {
		switch (v.getId()) {
		case R.id.returnview:
			finish();
			break;
		case R.id.Submitbutton:
			mDoorName.clearFocus();
			if (mDoorName.getText().toString().equals("")) {
				Toast.makeText(this,R.string.lable_input_doorname,Toast.LENGTH_SHORT).show();
				return;				
			}
			mSubmitView.setEnabled(false);
			mWaitDialog=ProgressDialog.show(AddDoorActivity.this,getResources().getString(R.string.str_title_wait), getResources().getString(R.string.str_submit_data));
			addDoor();
			break;

		default:
			break;
		}
	}
	/**
	 * Closes the popup and passes the clicked position as the message code, so handler updates
	 * accessname on the main thread.
	 */
	private final class MyItemListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			popupWindow.dismiss();			
			handler.sendEmptyMessage(position);
		}
	}
	/**
	 * Sends bid, lock_name and ssid_suf. Any accessname text other than entry 0's string,
	 * including its initial text before any choice, sends the second request type.
	 */
	private void addDoor() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Map<String, String> datas = new HashMap<String, String>();
				datas.put("bid",String.valueOf(SysApp.getMe().getUserInfo().UID));
				datas.put("lock_name",mDoorName.getText().toString());
				datas.put("ssid_suf",mWifiName);
				if ( accessname.getText().toString().equals(getResources().getString(R.string.str_select_doorone))) {
					mNetObj.Common(NetInterface.Net_Lock_AddOne, datas);
				} else {
					mNetObj.Common(NetInterface.Net_Lock_AddTwo, datas);
				}
			}
		}).start();
	}
	/**
	 * Error codes close the wait dialog and show a toast. The two add codes parse the JSON reply,
	 * where a result of 0 or less means failure and the server's error text is shown.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NetInterface.Net_Exception_Error:
				mWaitDialog.dismiss();
				Toast.makeText(AddDoorActivity.this, R.string.str_error_network, Toast.LENGTH_SHORT).show();
				break;
			case NetInterface.Net_Submit_Data_Error:
				mWaitDialog.dismiss();
				Toast.makeText(AddDoorActivity.this,R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
				break;
			case NetInterface.Net_IO_Error:
				mWaitDialog.dismiss();
				Toast.makeText(AddDoorActivity.this, R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
				break;
			case NetInterface.Net_URL_Error:
				mWaitDialog.dismiss();
				Toast.makeText(AddDoorActivity.this,
						R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
				break;		
			case NetInterface.Net_Lock_AddOne:
				mWaitDialog.dismiss();
				JSONObject gateRoot = (JSONObject) msg.obj;
				int gateResult = JsonGet.getInt(gateRoot,"result");
				if (gateResult <= 0) {
					String errStr = JsonGet.getUStr(gateRoot,"error");
					Toast.makeText(AddDoorActivity.this, errStr,Toast.LENGTH_SHORT).show();
					mSubmitView.setEnabled(true);
				} else {
					// 保存数据
					SysApp.getMe().getUserInfo().Gate++;
					mWifiName=JsonGet.getUStr(gateRoot,"ssid_suf");
					DoorID=String.valueOf(JsonGet.getInt(gateRoot,"lid"));
					sort=Integer.toHexString(JsonGet.getInt(gateRoot,"sort"));
					if(sort.length()!=2){
						sort=0+sort;
					}
					// The full SSID is the user's prefix joined to the server's suffix and is
					// passed on as SSIDEnd.
					SSID=SysApp.getMe().getUserInfo().SSIDTag+mWifiName;
					Intent intent = new Intent(AddDoorActivity.this, ChangedoorActivity.class);
					intent.putExtra("ID",DoorID);
					intent.putExtra("Name",mDoorName.getText().toString());
					intent.putExtra("SSIDEnd",SSID);
					intent.putExtra("state","add");
					// onActivityResult finishes this screen once ChangedoorActivity returns OK.
					startActivityForResult(intent, 1001);
				}
				break;
			case NetInterface.Net_Lock_AddTwo:
				mWaitDialog.dismiss();
				JSONObject doorRoot = (JSONObject) msg.obj;
				int doorResult = JsonGet.getInt(doorRoot,"result");
				if (doorResult <= 0) {
					String errStr =JsonGet.getUStr(doorRoot,"error");
					Toast.makeText(AddDoorActivity.this, errStr,Toast.LENGTH_SHORT).show();
					mSubmitView.setEnabled(true);
				} else {
					// Same steps as the first kind, but the DoorNum count is raised instead of
					// Gate.
					SysApp.getMe().getUserInfo().DoorNum++;
					mWifiName=JsonGet.getUStr(doorRoot,"ssid_suf");
					DoorID=String.valueOf(JsonGet.getInt(doorRoot,"lid"));
					sort=Integer.toHexString(JsonGet.getInt(doorRoot,"sort"));
					if(sort.length()!=2){
						sort=0+sort;
					}
					SSID=SysApp.getMe().getUserInfo().SSIDTag+mWifiName;
					Intent intent = new Intent(AddDoorActivity.this, ChangedoorActivity.class);
					intent.putExtra("ID",DoorID);
					intent.putExtra("Name",mDoorName.getText().toString());
					intent.putExtra("SSIDEnd",SSID);
					intent.putExtra("state","add");				
					startActivityForResult(intent, 1001);
				}
				break;
			}
			// Runs after every message, success included, so the button is enabled again even
			// while ChangedoorActivity is opening.
			mSubmitView.setEnabled(true);
		}
	};
	
			// 处理器
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.what is the list position sent by MyItemListener, so it is 0 or 1.
			DoorObj DoorObjitem=DoorObjdata.get(msg.what);
			accessname.setText(DoorObjitem.Name);
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if(gatecount==0){
			    exitBy2Click(); 
			}else{
			   finish();
			}
		}				
		return false;
	}
    //再按一下退出
    private static Boolean isExit = false;    
    /**
     * The first press sets isExit and schedules a Timer to clear it after 2000 ms. A second press
     * inside that window calls ExitApplication to close all registered activities.
     */
    private void exitBy2Click() {    
        Timer tExit;  
        if (isExit == false) {  
            isExit = true; // 准备退出  
            Toast.makeText(this, "再按一下退出应用", Toast.LENGTH_SHORT).show();    
            tExit = new Timer();    
            tExit.schedule(new TimerTask() {    
                @Override    
                public void run() {    
                    isExit = false; // 取消退出    
                }    
            }, 2000); // 如果2秒钟内没有按下返回键，则启动定时器取消掉刚才执行的任务    
  
        } else {  
        	ExitApplication.getInstance().exit();  
        }  
    }  	
}
