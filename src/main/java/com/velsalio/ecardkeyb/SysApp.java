/*
 * Application class holding app-wide state: a static reference to itself plus the config and
 * current user record that activities read through getMe(). Its onCreate builds those objects,
 * authorises SndApi with an MD5 digest of the SndApi salt followed by its auth key, then starts
 * the push SDK. The push channel is registered only after SDK init succeeds.
 */
package com.velsalio.ecardkeyb;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.callback.InitResultCallback;
import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.velsalio.ecardkeyb.data.UserInfo;
import com.velsalio.ecardkeyb.libs.DataCrypto;
import com.belnolio.sndapi.SndApi;

import java.nio.ByteBuffer;

public class SysApp extends Application
{

    /**
     * Set first in onCreate; getMe returns null until the application's onCreate has run.
     */
    private static SysApp mMe;
    private AppConfig mConfig;
    /**
     * Shared record that the login and register screens fill.
     */
    private UserInfo mUser;

    @Override
    public void onCreate() {
        mMe = this;
        mConfig=new AppConfig(this);
        mUser=new UserInfo();

        byte[] s=SndApi.Salt();
        // Sized to the exact combined length, so array() holds only the salt bytes followed by the
        // key bytes, with no trailing space.
        ByteBuffer buf=ByteBuffer.allocate(s.length+SndApi.sndApiAuthKey.length);
        buf.put(s);
        buf.put(SndApi.sndApiAuthKey);

        SndApi.Auth(DataCrypto.getMD5(buf.array()));
        super.onCreate();

        //阿里云推送
        initOneSDK(this);
    }

    @Override
    public void onTerminate() {
        // 程序终止的时候执行
        super.onTerminate();
    }

    public static SysApp getMe() {
        return mMe;
    }

    public AppConfig getConfig() {
        return mConfig;
    }

    public UserInfo getUserInfo()
    {
        return mUser;
    }
    /**
     * Replaces the user that getUserInfo returns for every caller.
     */
    public void setUser(UserInfo mUser) {
        this.mUser = mUser;
    }


    /**
     * 初始化OneSDK，成功后初始化推送通道
     * @param applicationContext
     */
    private static final String TAG = "AliyunApplication";
    /**
     * Init is asynchronous; on failure only a log line is written and the push channel is never
     * registered.
     */
    private void initOneSDK(final Context applicationContext) {
        Log.w(TAG,"get App Package Name: " + applicationContext.getPackageName());
        // OneSDK(阿里云移动研发平台)初始化
        AlibabaSDK.asyncInit(applicationContext, new InitResultCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "init onesdk success");
                initCloudChannel(applicationContext); // 推送初始化
            }
            @Override
            public void onFailure(int code, String message) {
                Log.e(TAG, "init onesdk failed : " + message);
            }
        });
    }

    private void initCloudChannel(Context applicationContext) {
        // Called only from the init success callback, so the SDK is ready before its push service
        // is fetched.
        final CloudPushService pushService = AlibabaSDK.getService(CloudPushService.class);
        pushService.setLogLevel(3);
        pushService.register(applicationContext, new CommonCallback() {
            @Override
            public void onSuccess() {
                Log.i(TAG, "init CloudPushService success, device id: " + pushService.getDeviceId()
                        + ", UtDid: " + pushService.getUTDeviceId()
                        + ", Appkey: " + AlibabaSDK.getGlobalProperty("com.alibaba.app.appkey"));
            }
            @Override
            public void onFailed(String errorCode, String errorMessage) {
                Log.d(TAG, "init cloudchannel failed. errorcode:" + errorCode
                        + ", errorMessage:" + errorMessage);
            }
        });
    }
}
