/*
 * Logs in with a phone number and an SMS verification code. Two runnables run NetInterface calls
 * on new threads, and the replies reach mHandler on the main thread. A verification-code reply
 * starts a 90-second countdown on the button. A successful login reply stores the user's data in
 * SysApp's UserInfo and config. After one second it then opens AddDoorActivity when the user has
 * no gates or doors, or MainActivity otherwise, and closes the login screen.
 */
package com.velsalio.ecardkeyb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velsalio.ecardkeyb.libs.ComUtils;
import com.velsalio.ecardkeyb.libs.NetInterface;
import com.velsalio.ecardkeyb.libs.Validate;
import com.velsalio.ecardkeyb.view.CustomProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
	private LinearLayout refresh_data;
	private TextView titlestr;
	private EditText mPhoneView;
	private EditText mVerCodeView;
	private Button mVerCodeBnt;
	/**
	 * Set only by mLoginRun, so replies close the progress dialog only when a login showed it;
	 * verification-code requests show none.
	 */
	private boolean isCloseDialog = false;
	private CustomProgressDialog progressDialog = null;
	Intent mStarti;
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// While the countdown runs (iStep above 0) the button stays disabled. Otherwise any
			// reply, including an error, re-enables it.
			if (iStep <= 0)
				mVerCodeBnt.setEnabled(true);
			switch (msg.what) {
			case NetInterface.Net_Exception_Error:
				if(isCloseDialog){
					progressDialog.dismiss();
					isCloseDialog=false;
				}	
				Toast.makeText(LoginActivity.this, R.string.str_error_network, Toast.LENGTH_SHORT).show();
				break;
			case NetInterface.Net_Submit_Data_Error:
				if(isCloseDialog){
					progressDialog.dismiss();
					isCloseDialog=false;
				}	
				Toast.makeText(LoginActivity.this,R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
				break;
			case NetInterface.Net_IO_Error:
				if(isCloseDialog){
					progressDialog.dismiss();
					isCloseDialog=false;
				}
				Toast.makeText(LoginActivity.this, R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
				break;
			case NetInterface.Net_URL_Error:
				if(isCloseDialog){
					progressDialog.dismiss();
					isCloseDialog=false;
				}
				Toast.makeText(LoginActivity.this,
						R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
				break;
			// A failure shows the server's error text after ComUtils.unicodeToString; success
			// locks the button and starts the countdown.
			case NetInterface.Net_Accout_GetVerCode:
				if(isCloseDialog){
					progressDialog.dismiss();
					isCloseDialog=false;
				}
				JSONObject codeRoot = (JSONObject) msg.obj;
				try {
					int result = codeRoot.getInt("result");
					if (result <= 0) {
						String errStr = ComUtils.unicodeToString(codeRoot.getString("error"));
						Toast.makeText(LoginActivity.this, errStr,Toast.LENGTH_SHORT).show();
					} else {
						mVerCodeBnt.setEnabled(false);
						// mRefreshVerCode counts this down once per second.
						iStep = 90;
						mHandler.post(mRefreshVerCode);
					}
				} catch (NumberFormatException e) {
					Toast.makeText(LoginActivity.this, R.string.str_error_data_format,Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					Toast.makeText(LoginActivity.this, R.string.str_error_data_analyze,Toast.LENGTH_SHORT).show();
				}
				break;
			case NetInterface.Net_Accout_Login:
				if(isCloseDialog){
					progressDialog.dismiss();
					isCloseDialog=false;
				}
				JSONObject loginRoot = (JSONObject) msg.obj;
				try {
					int result = loginRoot.getInt("result");
					if (result <= 0) {
						String errStr = ComUtils.unicodeToString(loginRoot.getString("error"));
						Toast.makeText(LoginActivity.this, errStr,Toast.LENGTH_SHORT).show();
						progressDialog.dismiss();
						break;
					}
					// 保存数据
					SysApp.getMe().getUserInfo().UID = Integer.parseInt(loginRoot.getString("bid"));
					SysApp.getMe().getUserInfo().setInfo(loginRoot.getJSONObject("info"));
					//保存到系统配置
					SysApp.getMe().getConfig().saveData("UID",SysApp.getMe().getUserInfo().UID);
					SysApp.getMe().getConfig().saveData("Account",SysApp.getMe().getUserInfo().Account);
					SysApp.getMe().getConfig().saveData("PassWord",SysApp.getMe().getUserInfo().PassWord);
					SysApp.getMe().getConfig().saveData("ssid_pre",SysApp.getMe().getUserInfo().SSIDTag);
					SysApp.getMe().getConfig().saveData("Info",SysApp.getMe().getUserInfo().getInfoStr());
					// The same sum that AddDoorActivity uses to decide its first-lock behaviour.
					int gatecount=SysApp.getMe().getUserInfo().Gate+SysApp.getMe().getUserInfo().DoorNum;
					if(gatecount==0){
				        mStarti=new Intent(LoginActivity.this,AddDoorActivity.class);
				        // The one-second delay is run by showActivety.
				        mHandler.postDelayed(showActivety,1000);
					}else{
				        mStarti=new Intent(LoginActivity.this,MainActivity.class);
				        mHandler.postDelayed(showActivety,1000);
					}
				} catch (NumberFormatException e1) {
					Toast.makeText(LoginActivity.this, R.string.str_error_data_format,Toast.LENGTH_SHORT).show();
				}catch (JSONException e2) {
					e2.printStackTrace();
					Toast.makeText(LoginActivity.this, R.string.str_error_data_analyze,Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};
	/**
	 * Finishes after starting the next screen, so the login screen is not left on the back stack.
	 */
	Runnable showActivety=new Runnable(){
		@Override
		public void run() {
			startActivity(mStarti);
	        finish();
		}};
	/**
	 * Account and PassWord are set before the request, and the success branch of mHandler saves
	 * these values to config.
	 */
	Runnable mLoginRun = new Runnable() {
		@Override
		public void run() {
			String phone = mPhoneView.getText().toString();
			String vercode = mVerCodeView.getText().toString();
			SysApp.getMe().getUserInfo().Account = phone;
			SysApp.getMe().getUserInfo().PassWord = vercode;
			NetInterface net = new NetInterface(mHandler);
			// Set before the request so whichever reply arrives closes the dialog.
			isCloseDialog=true;
			net.Login(phone, vercode);
		}
	};
	Runnable mGetVerCode = new Runnable() {
		@Override
		public void run() {
			String phone = mPhoneView.getText().toString();
			NetInterface net = new NetInterface(mHandler);
			net.GetVerCode(NetInterface.Net_Accout_GetVerCode, phone);
		}
	};
	/**
	 * Seconds left before another code may be requested; 0 means the button is free.
	 */
	int iStep = 0;// 短信申请间隔时间
	/**
	 * Shows iStep, then decrements it. Starting at 90, the label counts down once per second, and
	 * when iStep reaches 0 (about 89 seconds after the first tick) the button is re-enabled and
	 * its text reset.
	 */
	Runnable mRefreshVerCode = new Runnable() {
		@Override
		public void run() {
			mVerCodeBnt.setText(String.format(getResources().getString(R.string.bnt_reget_vercode),iStep));
			iStep--;
			if (iStep > 0) {
				mHandler.postDelayed(this, 1000);
			} else {
				mVerCodeBnt.setEnabled(true);
				mVerCodeBnt.setText(R.string.bnt_get_vercode);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		ExitApplication.getInstance().addActivity(this);
		
		titlestr=(TextView) findViewById (R.id.titlestr);
		titlestr.setText(String.format(getResources().getString(R.string.bnt_login)));
		
		refresh_data=(LinearLayout) findViewById (R.id.refresh_data);
		refresh_data.setVisibility(View.INVISIBLE);
		
		mPhoneView = (EditText) findViewById(R.id.PhoneeditText);
		mVerCodeView = (EditText) findViewById(R.id.VerCodeeditText);
		mVerCodeBnt = (Button) findViewById(R.id.VerCodebutton);
	}
	
	/**
	 * Submit needs a phone number that Validate.isMobileNO accepts and a code of at least 4
	 * characters. The code button needs only a valid number.
	 */
	public void ButtonClick(View v) {
		switch (v.getId()) {
		case R.id.returnview:
			this.finish();
			break;
		case R.id.Submitbutton:
			if (!Validate.isMobileNO(mPhoneView.getText().toString())) {
				Toast.makeText(this, R.string.str_error_phone,Toast.LENGTH_SHORT).show();
				return;
			}
			if (mVerCodeView.getText().toString().length() < 4) {
				Toast.makeText(this, R.string.str_error_vercode,Toast.LENGTH_SHORT).show();
				return;
			}
			progressDialog=CustomProgressDialog.createDialog(LoginActivity.this);
			progressDialog.setMessage(getResources().getString(R.string.str_login_sys));
			progressDialog.show();
			new Thread(mLoginRun).start();//登录
			break;
		case R.id.VerCodebutton:
			if (!Validate.isMobileNO(mPhoneView.getText().toString())) {
				Toast.makeText(this, R.string.str_error_phone,Toast.LENGTH_SHORT).show();
				return;
			}
			// Disabled at once to block repeat requests; mHandler re-enables it on any reply
			// unless the countdown has started.
			mVerCodeBnt.setEnabled(false);
			new Thread(mGetVerCode).start();
			break;
		default:
			break;
		}
	}	
}
