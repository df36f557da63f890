/*
 * Schedules a wake-up alarm that, when it fires, makes the channel layer send a ping. One lazily
 * created instance holds the AlarmManager and a reused PendingIntent. scheduleAlarm sets a
 * one-shot alarm on the elapsed-realtime clock at now plus the given milliseconds, and the nested
 * Receiver handles the resulting broadcast by calling ChannelManager.onPing. Because each alarm
 * fires only once, another heartbeat happens only if scheduleAlarm is called again.
 */
package anet.channel.heartbeat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import anet.channel.ChannelManager;
import anet.channel.util.ALog;

import java.util.Calendar;

public final class HeartbeatManager {

    private Context context;

    /**
     * Created on the first getInstance call and kept for the process, so the Context passed on
     * that first call is the one every later call uses.
     */
    private static HeartbeatManager instance = null;

    private PendingIntent pendingIntent;

    private AlarmManager alarmManager;

    private boolean enabled = false;

    private int[] failCounts = { 0, 0, 0 };

    /**
     * Index into intervals; the constructor sets it to 0 and nothing shown changes it.
     */
    private int index;

    private static final int[] intervals = { 20, 65, 70 };

    private long lastAlarmTime;

    /**
     * Set when an alarm is scheduled and cleared when the Receiver gets any broadcast, so it
     * reflects whether an alarm is still pending.
     */
    private static boolean alarmSet = false;  // whether alarm set

    private HeartbeatManager(Context context) {

        try {
            this.context = context;
            index = 0;
            lastAlarmTime = System.currentTimeMillis();
            // Any failure here is logged by the catch below and leaves alarmManager null, which
            // makes scheduleAlarm do nothing.
            alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        } catch (Throwable e) {
            ALog.e("HeartbeatManager", null, e);
        }
    }

    /**
     * Synchronized so that two threads calling at once cannot each build an instance.
     */
    public static synchronized HeartbeatManager getInstance(Context context) {

        if (instance == null) {
            instance = new HeartbeatManager(context);
        }
        return instance;
    }

    /**
     * With index at 0, as the constructor leaves it, this returns 20.
     */
    public final int getInterval() {

        return intervals[index];
    }

    /**
     * 设置Alarm唤醒时间
     *
     * @param second
     *            唤醒间隔，单位：ms
     */
    public final synchronized void scheduleAlarm(int second) {

        if (alarmManager != null) {
            if (lastAlarmTime < 0) {
                lastAlarmTime = System.currentTimeMillis();
            }
            // Built once and then reused; AlarmManager matches alarms by PendingIntent, so a later
            // call replaces the pending alarm instead of adding a second one.
            if (pendingIntent == null) {
                Intent intent = new Intent(context, Receiver.class);
                intent.setAction("anetwork.channel.intent.action.COMMAND");
                intent.putExtra("command", 1);
                pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            }
            if (ALog.isPrintLog(ALog.Level.D)) {
                ALog.d("heartbeat interval:" + second + " ms", null, new Object[0]);
            }

            // The calendar only adds milliseconds to the boot clock: elapsedRealtime 1,000,000
            // plus second 20,000 gives a trigger at 1,020,000, which fits the ELAPSED_REALTIME
            // type used below.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(SystemClock.elapsedRealtime());
            calendar.add(Calendar.MILLISECOND, second);
            // From API 19 a plain set() may be deferred and batched by the system, so setExact is
            // tried first.
            if (Build.VERSION.SDK_INT >= 19) {
                boolean exactSet = false;
                try {
                    alarmManager.setExact(AlarmManager.ELAPSED_REALTIME,
                        calendar.getTimeInMillis(), pendingIntent);
                    exactSet = true;
                } catch (Exception e) {
                    ALog.w(e.toString(), null);
                    e.printStackTrace();
                } finally {
                    // fall back to an inexact alarm when the exact one could not be set
                    if (!exactSet) {
                        alarmManager.set(AlarmManager.ELAPSED_REALTIME, calendar.getTimeInMillis(),
                            pendingIntent);
                    }
                }
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                    calendar.getTimeInMillis(), pendingIntent);
            }
            alarmSet = true;
        }
    }

    /**
     * Public and static so the system can instantiate it from its class when the alarm's broadcast
     * arrives; it acts only on the action and command 1 that scheduleAlarm put into the intent.
     */
    public static class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            ALog.d("[onReceive]", null, new Object[0]);
            alarmSet = false;
            if ("anetwork.channel.intent.action.COMMAND".equals(intent.getAction())) {
                if (intent.getIntExtra("command", -1) == 1) {
                    ChannelManager.getInstance().onPing();
                }
            }
        }
    }
}
