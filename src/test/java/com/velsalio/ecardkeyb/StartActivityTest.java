/*
 * Robolectric tests of where StartActivity sends the user: each test sets up the saved account
 * through AppTest and SysApp, launches the app, runs the main looper and checks the class of the
 * next activity started.
 */
package com.velsalio.ecardkeyb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	@Test
	public void withoutSavedAccountLaunchOpensRegister() throws Exception {
		Activity start = AppTest.launch();
		assertEquals(StartActivity.class, start.getClass());
		// Advances the main looper's clock by two seconds, so posts delayed within that span run
		// before the next activity is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(RegisterActivity.class, AppTest.next(start).getClass());
	}

	@Test
	public void savedAccountWithDoorsLogsInAndOpensMain() throws Exception {
		AppTest.newAccount();
		// Code 246 is the add-a-lock request, which gives the account the one door awaited below
		// as DoorNum == 1.
		AppTest.post("code", "246", "lock_name", "一号门", "ssid_suf", "");
		SysApp.getMe().getUserInfo().BKey = "";
		Activity start = AppTest.launch();
		AppTest.waitFor(() -> SysApp.getMe().getUserInfo().DoorNum == 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(MainActivity.class, AppTest.next(start).getClass());
	}

	@Test
	public void savedAccountWithBadUidOpensRegister() throws Exception {
		SysApp.getMe().getConfig().saveData("Account", "13900000000");
		SysApp.getMe().getConfig().saveData("PassWord", "123456");
		SysApp.getMe().getConfig().saveData("UID", "x");
		Activity start = AppTest.launch();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(RegisterActivity.class, AppTest.next(start).getClass());
	}
}
