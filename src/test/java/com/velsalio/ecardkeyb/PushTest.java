/*
 * Covers SysApp's start-up, how a pushed message broadcast is stored in the config and shown by
 * NewsActivity, the heartbeat alarm cycle, and the channel library's plugin registry. Each test
 * uses the application Robolectric made for it and the AlarmManager shadow captured in setUp. Work
 * the app posts runs only when the main looper is idled, so assertions about it follow idle(). The
 * heartbeat test relies on setUp clearing HeartbeatManager's static instance first.
 */
package com.velsalio.ecardkeyb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import com.belnolio.sndapi.SndApiHelper;
import com.velsalio.ecardkeyb.dooroperation.DetailsActivity;
import com.velsalio.ecardkeyb.dooroperation.NewsActivity;

import anet.channel.heartbeat.HeartbeatManager;
import anet.channel.plugin.Plugin;
import anet.channel.plugin.PluginManager;
import anet.channel.plugin.PluginRegistry;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private SysApp app;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		// HeartbeatManager keeps the first context for the process; every test has a new SysApp.
		ReflectionHelpers.setStaticField(HeartbeatManager.class, "instance", null);
		app = (SysApp) RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void appStartReadiesConfigAndUserThenRegistersPushChannel() {
		assertSame(app, SysApp.getMe());
		assertNotNull(app.getConfig());
		assertNotNull(app.getUserInfo());
		// A freshly started SndApiHelper is not authorised, unlike the helpers the door tests mark
		// by reflection.
		SndApiHelper sound = new SndApiHelper();
		sound.start();
		assertFalse((Boolean) ReflectionHelpers.getField(sound, "mApiAuthed"));

		// Channel registration is posted to the main looper: no alarm exists until it runs, then
		// exactly one exists.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, alarms.getScheduledAlarms().size());
	}

	@Test
	public void pushMessageKeepsContentAndDate() {
		Calendar day = Calendar.getInstance();
		day.set(2024, Calendar.MAY, 1, 15, 30, 0);
		// The title carries seconds since the epoch, hence the division of the calendar's
		// milliseconds by 1000.
		app.sendBroadcast(new Intent("com.alibaba.sdk.android.push.MESSAGE")
				.putExtra("title", String.valueOf(day.getTimeInMillis() / 1000)).putExtra("content", "一号门,二号门"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("一号门,二号门", app.getConfig().getData("pushing_content"));
		// The stored time is a date, two spaces, then hours and minutes.
		assertEquals("2024-05-01  09:00", app.getConfig().getData("pushing_time"));

		// a title that is ordinary text dates the message by its arrival
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "  09:00";
		app.sendBroadcast(new Intent("com.alibaba.sdk.android.push.MESSAGE")
				.putExtra("title", "门锁通知").putExtra("content", "三号门"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("三号门", app.getConfig().getData("pushing_content"));
		assertEquals(today, app.getConfig().getData("pushing_time"));
	}

	@Test
	public void newsShowsKeptDateAndOneRowPerItem() throws Exception {
		// The content is a comma-separated list, and each item becomes one news row.
		app.getConfig().saveData("pushing_content", "一号门,二号门,三号门");
		app.getConfig().saveData("pushing_time", "2024-05-01  09:00");
		DetailsActivity details = AppTest.start(DetailsActivity.class, null);
		details.findViewById(R.id.news_show).performClick();
		NewsActivity news = (NewsActivity) AppTest.next(details);
		assertEquals("2024-05-01  09:00", ((TextView) news.findViewById(R.id.emit_time)).getText().toString());
		ListView list = (ListView) news.findViewById(R.id.listView1);
		assertEquals(3, list.getAdapter().getCount());
		// Builds the second row straight from the adapter to check its text.
		TextView row = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.textView1);
		assertTrue(row.getText().toString().startsWith("二号门"));

		// Saved content is read each time the news screen opens, so reopening shows one row.
		app.getConfig().saveData("pushing_content", "一号门");
		details.findViewById(R.id.news_show).performClick();
		news = (NewsActivity) AppTest.next(details);
		list = (ListView) news.findViewById(R.id.listView1);
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void heartbeatAlarmReachesReceiverWhichPingsChannel() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		// Schedules a heartbeat 5000 ms ahead of the shadow clock.
		HeartbeatManager.getInstance(app).scheduleAlarm(5000);
		assertEquals(1, alarms.getScheduledAlarms().size());
		// getNextScheduledAlarm removes the alarm it returns, hence the null peek after it.
		ScheduledAlarm due = alarms.getNextScheduledAlarm();
		assertEquals(SystemClock.elapsedRealtime() + 5000, due.getTriggerAtMs());

		assertNull(alarms.peekNextScheduledAlarm());
		// Sending the alarm's PendingIntent reaches the receiver. After idling, a new alarm is due
		// 20000 ms from the same unmoved clock.
		due.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SystemClock.elapsedRealtime() + 20000, alarms.peekNextScheduledAlarm().getTriggerAtMs());
	}

	public static class Lamp implements Plugin {
		/**
		 * Counts constructions, so a value of 1 proves the second lookup reused the first
		 * instance.
		 */
		static int made;

		public Lamp() {
			made++;
		}
	}

	public static class Broken implements Plugin {
		/**
		 * Has no no-argument constructor, so creating it reflectively fails with
		 * InstantiationException; the test expects that logged and a null plugin.
		 */
		public Broken(String name) {
		}
	}

	/**
	 * Relies on the default constructor, so it is made normally.
	 */
	public static class Bell implements Plugin {
	}

	@Test
	public void pluginsAreMadeOnceAndFoundByNameBrokenOneLeftOut() {
		PluginRegistry.pluginClasses.put("lamp", Lamp.class);
		PluginRegistry.pluginClasses.put("broken", Broken.class);
		PluginRegistry.pluginClasses.put("bell", Bell.class);
		Plugin lamp = PluginManager.getInstance().getPlugin("lamp");
		assertTrue(lamp instanceof Lamp);
		assertSame(lamp, PluginManager.getInstance().getPlugin("lamp"));
		assertEquals(1, Lamp.made);
		assertTrue(PluginManager.getInstance().getPlugin("bell") instanceof Bell);
		assertNull(PluginManager.getInstance().getPlugin("broken"));
		assertTrue(ShadowLog.getLogsForTag("anet.channel").stream()
				.anyMatch(l -> l.throwable instanceof InstantiationException));
	}
}
