// Stand-in for the push channel: registering it starts the heartbeat, and each ping from the
// heartbeat's alarm arms the next one.
package anet.channel;

import android.content.Context;

import anet.channel.heartbeat.HeartbeatManager;
import anet.channel.util.ALog;

public class ChannelManager {
	private static final ChannelManager instance = new ChannelManager();
	private Context context;

	public static ChannelManager getInstance() {
		return instance;
	}

	public synchronized void register(Context context) {
		this.context = context;
		scheduleHeartbeat();
	}

	public synchronized void onPing() {
		ALog.d("ping", null);
		if (context != null)
			scheduleHeartbeat();
	}

	private void scheduleHeartbeat() {
		HeartbeatManager heartbeat = HeartbeatManager.getInstance(context);
		heartbeat.scheduleAlarm(heartbeat.getInterval() * 1000);
	}
}
