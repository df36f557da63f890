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
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(RegisterActivity.class, AppTest.next(start).getClass());
	}
}
