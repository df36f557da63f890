// Stand-in for the push vendor's cloud push service: a device id kept for this install, and
// registration that opens the push channel (anet.channel.ChannelManager).
package com.alibaba.sdk.android.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import anet.channel.ChannelManager;

import java.util.UUID;

public class CloudPushService {
	private static final String TAG = "CloudPushService";
	private Context mContext;
	private int mLogLevel = Log.INFO;

	public void setLogLevel(int level) {
		mLogLevel = level;
	}

	public void register(Context context, CommonCallback callback) {
		mContext = context.getApplicationContext();
		ChannelManager.getInstance().register(mContext);
		if (mLogLevel <= Log.DEBUG)
			Log.d(TAG, "registered, device id " + getDeviceId());
		callback.onSuccess();
	}

	/** Made once per install and kept in the SDK's own preferences; null before register. */
	public String getDeviceId() {
		if (mContext == null)
			return null;
		SharedPreferences prefs = mContext.getSharedPreferences("push_sdk", Context.MODE_PRIVATE);
		String id = prefs.getString("device_id", null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("device_id", id).commit();
		}
		return id;
	}

	public String getUTDeviceId() {
		return getDeviceId();
	}
}
