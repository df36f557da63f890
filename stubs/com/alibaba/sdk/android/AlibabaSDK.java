// Stand-in for the push vendor's SDK entry point (the real SDK can't be had here).
// It initialises on the main looper and hands out the push service; called members only.
package com.alibaba.sdk.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.callback.InitResultCallback;
import com.alibaba.sdk.android.push.CloudPushService;

public class AlibabaSDK {
	private static Context sContext;
	private static CloudPushService sPushService;

	/** The result is reported later on the main looper, as the real SDK's background init does. */
	public static void asyncInit(final Context context, final InitResultCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				sContext = context.getApplicationContext();
				callback.onSuccess();
			}
		});
	}

	@SuppressWarnings("unchecked")
	public static synchronized <T> T getService(Class<T> clazz) {
		if (clazz == CloudPushService.class) {
			if (sPushService == null)
				sPushService = new CloudPushService();
			return (T) sPushService;
		}
		return null;
	}

	/** Reads the application's manifest meta-data; null when it is not set. */
	public static String getGlobalProperty(String key) {
		try {
			ApplicationInfo info = sContext.getPackageManager().getApplicationInfo(
					sContext.getPackageName(), PackageManager.GET_META_DATA);
			Bundle meta = info.metaData;
			return meta == null ? null : meta.getString(key);
		} catch (Exception e) {
			return null;
		}
	}
}
