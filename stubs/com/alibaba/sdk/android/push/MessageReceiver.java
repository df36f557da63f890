// Stand-in for the push vendor's message receiver: a broadcast carrying "title" and "content"
// extras becomes onMessage, one with "summary" becomes onNotification.
package com.alibaba.sdk.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alibaba.sdk.android.push.notification.CPushMessage;

import java.util.HashMap;
import java.util.Map;

public abstract class MessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String title = intent.getStringExtra("title");
		if (intent.hasExtra("summary")) {
			Map<String, String> extraMap = new HashMap<String, String>();
			onNotification(context, title, intent.getStringExtra("summary"), extraMap);
		} else {
			onMessage(context, new CPushMessage(title, intent.getStringExtra("content")));
		}
	}

	protected abstract void onMessage(Context context, CPushMessage message);

	protected abstract void onNotification(Context context, String title, String summary, Map<String, String> extraMap);
}
