/*
 * Launch screen that decides where the app opens. With a saved account, password and numeric UID
 * in config it logs in and routes by the returned info; otherwise it goes to registration.
 * onCreate posts mLoginRun to mHandler, mLoginRun sends the login through mNetObj, and the reply
 * comes back to mHandler as Net_Accout_Login. Each route ends in showActivety, which starts the
 * chosen screen and finishes this one.
 */
package com.velsalio.ecardkeyb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.velsalio.ecardkeyb.libs.JsonGet;
import com.velsalio.ecardkeyb.libs.NetInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends Activity
{
    private NetInterface mNetObj;
    Intent mStarti;
    /**
     * Starts at -1 and is set from Gate plus DoorNum only after a successful login.
     */
    int gatecount=-1;


    Runnable showActivety = new Runnable() {
        @Override
        public void run() {
            startActivity(mStarti);
            finish();
        }
    };

    /**
     * Receives NetInterface replies; JSON and number errors from any case are caught once around
     * the switch.
     */
    Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(final Message msg)
        {
            try
            {
                switch (msg.what)
                {

                    case NetInterface.Net_Accout_Login:
                    {
                        JSONObject recRoot = (JSONObject) msg.obj;
                        // Any result value above zero counts as a successful login.
                        if (JsonGet.getInt(recRoot, "result") > 0)
                        {
                            // ssid_pre is read from the info object before setInfo; a missing info
                            // or ssid_pre throws JSONException and leaves the user on this screen
                            // with a toast.
                            SysApp.getMe().getUserInfo().SSIDTag = recRoot.getJSONObject("info").getString("ssid_pre");
                            SysApp.getMe().getUserInfo().setInfo(recRoot.getJSONObject("info"));

                            // Only Info is re-saved here; Account, PassWord and UID in config keep
                            // the values read at launch.
                            SysApp.getMe().getConfig().saveData("Info", SysApp.getMe().getUserInfo().getInfoStr());

                            gatecount=SysApp.getMe().getUserInfo().Gate+SysApp.getMe().getUserInfo().DoorNum;
                            // Zero gates and doors leads to door setup, otherwise to the main
                            // screen, both after one second; for example Gate 1 plus DoorNum 0
                            // opens MainActivity.
                            if(gatecount==0)
                            {
                                mStarti=new Intent(StartActivity.this, AddDoorActivity.class);
                                mHandler.postDelayed(showActivety, 1000);
                            }
                            else
                            {
                                mStarti=new Intent(StartActivity.this, MainActivity.class);
                                mHandler.postDelayed(showActivety, 1000);
                            }
                        }
                        else
                        {
                            // A rejected login goes to registration after 100 ms.
                            mStarti= new Intent(StartActivity.this,RegisterActivity.class);
                            mHandler.postDelayed(showActivety, 100);
                        }
                    }
                    break;

                    // Network failures only show a toast and open no screen, so the app remains
                    // here.
                    case NetInterface.Net_URL_Error:
                    {
                        Toast.makeText(StartActivity.this, R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
                    }
                    break;

                    case NetInterface.Net_IO_Error:
                    {
                        Toast.makeText(StartActivity.this, R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
                    }
                    break;

                    case NetInterface.Net_Submit_Data_Error:
                    {
                        Toast.makeText(StartActivity.this, R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
                    }
                    break;

                    case NetInterface.Net_Exception_Error:
                    {
                        Toast.makeText(StartActivity.this, R.string.str_error_network, Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
            }
            catch (NumberFormatException e)
            {
                e.printStackTrace();
                Toast.makeText(StartActivity.this, R.string.str_error_data_format, Toast.LENGTH_SHORT).show();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                Toast.makeText(StartActivity.this, R.string.str_error_data_analyze, Toast.LENGTH_SHORT).show();
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        // Built with mHandler so the login reply is delivered there.
        mNetObj=new NetInterface(mHandler);

        // Posted so the login check runs on the main thread after onCreate returns.
        mHandler.post(mLoginRun);
    }


    /**
     * 用保存的账号自动登录
     */
    Runnable mLoginRun=new Runnable()
    {
        @Override
        public void run()
        {
            // Both Account and PassWord must be non-empty; RegisterActivity saves them after a
            // successful registration.
            if(!SysApp.getMe().getConfig().getData("Account").equals("") && !SysApp.getMe().getConfig().getData("PassWord").equals(""))
            {
                String phone= SysApp.getMe().getConfig().getData("Account");
                String vercode=SysApp.getMe().getConfig().getData("PassWord");
                try
                {
                    // A missing or non-numeric saved UID sends the user to registration at once,
                    // without a login request.
                    SysApp.getMe().getUserInfo().UID = Integer.parseInt(SysApp.getMe().getConfig().getData("UID"));
                }
                catch (Exception e)
                {
                    mStarti= new Intent(StartActivity.this,RegisterActivity.class);
                    mHandler.post(showActivety);
                    return;
                }

                // Copied into the shared user record so it matches the credentials being sent.
                SysApp.getMe().getUserInfo().Account=phone;
                SysApp.getMe().getUserInfo().PassWord=vercode;

                mNetObj.Login(phone, vercode);

            }
            else
            {
                mStarti= new Intent(StartActivity.this,RegisterActivity.class);
                // With no saved credentials, registration opens after one second.
                mHandler.postDelayed(showActivety, 1000);
            }
        }
    };


}
