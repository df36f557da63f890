package com.velsalio.ecardkeyb.push;

import android.content.Context;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.notification.CPushMessage;
import com.velsalio.ecardkeyb.SysApp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * 消息接收服务
 */
public class PushMessageReceiver extends MessageReceiver{
	
	@Override
	public void onMessage(Context context, CPushMessage message) {
		SysApp.getMe().getUserInfo().pushing_content=message.getContent();
		SysApp.getMe().getConfig().saveData("pushing_content", SysApp.getMe().getUserInfo().pushing_content);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		// The title is read as epoch seconds, and appending "000" turns it into milliseconds. A
		// title that is not a number (text, or none) dates the message by its arrival. The time of
		// day is always 09:00.
		long time;
		try {
			time=Long.parseLong(message.getTitle()+"000");
		} catch (NumberFormatException e) {
			time=System.currentTimeMillis();
		}
		SysApp.getMe().getUserInfo().pushing_time=formatter.format(new Date(time))+"  09:00";
		SysApp.getMe().getConfig().saveData("pushing_time", SysApp.getMe().getUserInfo().pushing_time);
	}

	@Override
	public void onNotification(Context context, String title, String summary, Map<String, String> extraMap) {
	}
}
