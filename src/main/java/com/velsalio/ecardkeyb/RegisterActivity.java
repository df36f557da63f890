/*
 * Runs the sign-up screen, where a user enters an estate name, address and phone, asks for a
 * verification code, then submits all four fields. Clicks go through ButtonClick. The code request
 * runs on a new thread and the submit is posted to mHandler. Both replies come back to mHandler as
 * JSONObject messages keyed by NetInterface request ids. A successful code request starts a
 * 90-step countdown on the code button. A successful registration fills the shared user record in
 * SysApp, saves it to the app config and, after one second, opens either door setup or the main
 * screen.
 */
package com.velsalio.ecardkeyb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velsalio.ecardkeyb.libs.ComUtils;
import com.velsalio.ecardkeyb.libs.JsonGet;
import com.velsalio.ecardkeyb.libs.NetInterface;
import com.velsalio.ecardkeyb.libs.Validate;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity
{
    /**
     * Underlined text link that jumps to the login screen instead of registering.
     */
    private TextView register_button;

    private EditText area_name;
    private EditText area_address;
    private EditText input_phone;
    private EditText register_vercode;
    private Button vercodebutton;
    /**
     * Seconds left in the resend countdown; set to 90 on a successful code request and decremented
     * by mRefreshVerCode.
     */
    private int iStep=0;

    private LinearLayout refresh_data;

    private NetInterface mNetObj;

    /**
     * Static, so the two-press exit window is shared by every instance of this activity; it is
     * true only during the 2 seconds after a first Back press.
     */
    private static Boolean isExit = false;


    /**
     * Destination chosen by the register reply and started by showActivety.
     */
    Intent mStarti;



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // Field initialisers run before onCreate, so mHandler already exists here; every reply and
        // network error for this screen is delivered to mHandler.handleMessage.
        mNetObj=new NetInterface(mHandler);

        // Hands this activity to ExitApplication, the same object whose exit() the second Back
        // press calls.
        ExitApplication.getInstance().addActivity(this);

        //带下划线文字
        register_button = (TextView) findViewById(R.id.register_button);
        register_button.setText(Html.fromHtml("<u>我已注册，直接登录</u>"));

        area_name = (EditText) findViewById(R.id.area_name);
        area_address = (EditText) findViewById(R.id.area_address);
        input_phone = (EditText) findViewById(R.id.input_phone);
        register_vercode = (EditText) findViewById(R.id.register_vercode);
        vercodebutton  = (Button) findViewById(R.id.vercodebutton);
    }


    /**
     * 页面按钮事件
     */
    public void ButtonClick(View v)
    {
        Intent mStartit;

        // Dispatches on the clicked view's id; any other id is ignored.
        switch (v.getId())
        {
            case R.id.register_button:
                mStartit = new Intent(this, LoginActivity.class);
                startActivity(mStartit);
                break;

            case R.id.vercodebutton:
                // The phone is checked before any request; on failure the button stays enabled and
                // no thread starts.
                if(!Validate.isMobileNO(input_phone.getText().toString()))
                {
                    Toast.makeText(this,R.string.str_error_phone,Toast.LENGTH_SHORT).show();
                    return;
                }
                // Disabled at once so repeated taps cannot start more requests while one is
                // running; the reply handler re-enables it or keeps it disabled for the countdown.
                vercodebutton.setEnabled(false);
                // The request runs off the main thread; its result returns through mHandler as
                // Net_Accout_RegisterCode.
                new Thread(mGetVerCode).start();
                break;

            case R.id.Submitbutton:
                // Posted rather than called directly, so SubmitRegister runs on the main thread
                // after this click returns.
                mHandler.post(SubmitRegister);
                break;
        }
    }

    /**
     * Shows the current iStep on the button, then reposts itself every second while iStep is above
     * zero. Traced from 90: the first run shows 90 and leaves 89; the run that shows 1 leaves 0,
     * so it at once restores the enabled button with its original label, about 89 seconds after
     * the start.
     */
    Runnable mRefreshVerCode = new Runnable(){
        @Override
        public void run() {
            vercodebutton.setText(String.format(getResources().getString(R.string.bnt_reget_vercode),iStep));
            iStep--;
            if(iStep>0)
            {
                mHandler.postDelayed(this, 1000);
            }
            else
            {
                vercodebutton.setEnabled(true);
                vercodebutton.setText(R.string.bnt_get_vercode);
            }
        }
    };

    /**
     * 获取验证码
     */
    Runnable mGetVerCode=new Runnable()
    {
        @Override
        public void run()
        {
            String phone=input_phone.getText().toString();
            mNetObj.GetVerCode(NetInterface.Net_Accout_RegisterCode, phone);
        }
    };

    /**
     * Starts mStarti and finishes this screen so Back does not return to registration; both
     * register routes post it with a one-second delay.
     */
    Runnable showActivety = new Runnable(){
        @Override
        public void run() {
            startActivity(mStarti);
            finish();
        }
    };
    /**
     * 网络消息
     */
    Handler mHandler = new Handler()
    {
        // Holds the last server error text shown in a toast.
        private String errStr;

        @Override
        public void handleMessage(final Message msg)
        {
            switch (msg.what)
            {
                case NetInterface.Net_Accout_RegisterCode:
                {
                    // msg.obj is cast without a check, so this case expects NetInterface to send a
                    // JSONObject for this id.
                    JSONObject recRoot = (JSONObject) msg.obj;
                    // Re-enabled first so that a rejected or unparsable reply leaves the user able
                    // to ask again.
                    vercodebutton.setEnabled(true);
                    try
                    {
                        int iResult=recRoot.getInt("result");
                        if(iResult>0)
                        {
                            vercodebutton.setEnabled(false);
                            // Starts the 90-second resend lockout; mRefreshVerCode re-enables the
                            // button when the count reaches zero.
                            iStep=90;
                            mHandler.post(mRefreshVerCode);
                        }
                        else
                        {
                            errStr = ComUtils.unicodeToString(recRoot.getString("error"));
                            Toast.makeText(RegisterActivity.this, errStr, Toast.LENGTH_SHORT).show();
                        }
                    }
                    catch (NumberFormatException e)
                    {
                        Toast.makeText(RegisterActivity.this, R.string.str_error_data_format, Toast.LENGTH_SHORT).show();
                    }
                    catch (JSONException e)
                    {
                        // A missing key or a non-numeric "result" throws JSONException; only a
                        // toast is shown and the button stays enabled from the step above.
                        Toast.makeText(RegisterActivity.this, R.string.str_error_data_analyze, Toast.LENGTH_SHORT).show();
                    }
                }
                break;

                case NetInterface.Net_Accout_Register:
                {
                    JSONObject recRoot = (JSONObject) msg.obj;
                    try
                    {
                        errStr ="";
                        int iResult=recRoot.getInt("result");
                        if(iResult>0)
                        {
                            // The server sends the new id in "bid" as a string; a non-numeric
                            // value throws NumberFormatException before UID is assigned, so
                            // nothing is saved to config.
                            SysApp.getMe().getUserInfo().UID=Integer.parseInt(recRoot.getString("bid"));
                            SysApp.getMe().getUserInfo().setInfo(recRoot.getJSONObject("info"));

                            // Saved so StartActivity can log in on the next launch. That needs
                            // non-empty Account and PassWord and a numeric UID. Account and
                            // PassWord were set in SubmitRegister before the request.
                            SysApp.getMe().getConfig().saveData("UID",SysApp.getMe().getUserInfo().UID);
                            SysApp.getMe().getConfig().saveData("Account",SysApp.getMe().getUserInfo().Account);
                            SysApp.getMe().getConfig().saveData("PassWord",SysApp.getMe().getUserInfo().PassWord);
                            SysApp.getMe().getConfig().saveData("ssid_pre",SysApp.getMe().getUserInfo().SSIDTag);
                            SysApp.getMe().getConfig().saveData("Info",SysApp.getMe().getUserInfo().getInfoStr());

                            // Sums the gate and door counts in the user record after setInfo; a
                            // total of zero sends the user to door setup, any other total to the
                            // main screen. For example Gate 0 and DoorNum 2 gives 2, so
                            // MainActivity opens.
                            int gatecount=SysApp.getMe().getUserInfo().Gate+SysApp.getMe().getUserInfo().DoorNum;
                            if(gatecount==0)
                            {
                                mStarti=new Intent(RegisterActivity.this, AddDoorActivity.class);
                                mHandler.postDelayed(showActivety, 1000);
                            }
                            else
                            {
                                mStarti=new Intent(RegisterActivity.this, MainActivity.class);
                                mHandler.postDelayed(showActivety, 1000);
                            }
                        }
                        else
                        {
                            // On a rejected registration the server's error text is shown and the
                            // user stays on this screen to correct the fields.
                            errStr = JsonGet.getUStr(recRoot, "error");
                            Toast.makeText(RegisterActivity.this, errStr, Toast.LENGTH_SHORT).show();
                        }
                    }
                    catch (NumberFormatException e)
                    {
                        Toast.makeText(RegisterActivity.this, R.string.str_error_data_format, Toast.LENGTH_SHORT).show();
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        Toast.makeText(RegisterActivity.this, R.string.str_error_data_analyze, Toast.LENGTH_SHORT).show();
                    }
               }
               break;

                // Network failures for either request only show a toast.
                case NetInterface.Net_URL_Error:
                {
                    Toast.makeText(RegisterActivity.this, R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
                }
                break;

                case NetInterface.Net_IO_Error:
                {
                    Toast.makeText(RegisterActivity.this, R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
                }
                break;

                case NetInterface.Net_Submit_Data_Error:
                {
                    Toast.makeText(RegisterActivity.this, R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
                }
                break;

                case NetInterface.Net_Exception_Error:
                {
                    Toast.makeText(RegisterActivity.this, R.string.str_error_network, Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    };


    /**
     * 数据回传服务器
     */
    Runnable SubmitRegister=new Runnable()
    {
        public void run()
        {
            String area_namestr= area_name.getText().toString();
            String area_addressstr= area_address.getText().toString();
            String input_phonestr= input_phone.getText().toString();
            String register_vercodestr= register_vercode.getText().toString();

            // The phone field is not checked here; only name, address and code must be non-empty,
            // otherwise nothing is sent.
            if(area_namestr.isEmpty() || area_addressstr.isEmpty() ||
                    register_vercodestr.isEmpty())
            {
                Toast.makeText(RegisterActivity.this, R.string.str_error_data, Toast.LENGTH_SHORT).show();
                return;
            }

            // Set before the request so the register reply can save them to config; if the request
            // fails, these values stay in the shared user record.
            SysApp.getMe().getUserInfo().Account=input_phonestr;
            SysApp.getMe().getUserInfo().PassWord=register_vercodestr;

            // Request fields keyed by the names passed to NetInterface.Common.
            Map<String, String> datas = new HashMap<String, String>();

            datas.put("estate_name",area_namestr);
            datas.put("address",area_addressstr);
            datas.put("phone",input_phonestr);
            datas.put("captcha",register_vercodestr);

            // The reply returns to mHandler as Net_Accout_Register.
            mNetObj.Common(NetInterface.Net_Accout_Register, datas);
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first Back press event counts toward the double-press exit, not the repeats
        // sent while the key is held.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            exitBy2Click();
        }
        // Returns false for every key without calling super, so this method does no other key
        // handling.
        return false;
    }

    /**
     * The first call arms a 2-second window and shows a hint; a second call inside that window
     * exits the app through ExitApplication.
     */
    private void exitBy2Click() {
        Timer tExit;
        if (isExit == false) {
            isExit = true;
            Toast.makeText(this, "再按一下退出应用", Toast.LENGTH_SHORT).show();
            tExit = new Timer();
            // The timer runs its task on its own thread, clears the flag after 2000 ms and cancels
            // itself so that thread ends.
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false; // 取消退出
                    tExit.cancel();
                }
            }, 2000);
        } else {
            ExitApplication.getInstance().exit();
        }
    }

}
