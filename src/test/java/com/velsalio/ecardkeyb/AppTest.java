package com.velsalio.ecardkeyb;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.net.URL;
import java.util.concurrent.Callable;

import server.CardServer;

/**
 * Shared test support: the card server stand-in on the port that the build's ecardkeyb.server
 * setting names, launching through the manifest, and waiting for replies that NetInterface's
 * threads post to the paused main looper.
 */
public final class AppTest {
	private static CardServer server;

	public static synchronized CardServer server() throws Exception {
		if (server == null)
			server = CardServer.start(new URL(System.getProperty("ecardkeyb.server")).getPort());
		return server;
	}

	/** Resolves the manifest's launcher activity and starts it, as the host does. */
	public static Activity launch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(SysApp.getMe().getPackageName());
		ResolveInfo info = SysApp.getMe().getPackageManager().resolveActivity(main, 0);
		assertNotNull("no launcher in the manifest", info);
		return start(Class.forName(info.activityInfo.name).asSubclass(Activity.class), main);
	}

	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Starts the activity that `from` asked for last, with its intent. */
	public static Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	/** Idles the main looper until the condition holds, for at most 15 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		fail("timed out waiting");
	}
}
