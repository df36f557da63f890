package com.velsalio.ecardkeyb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The README's start command: the card server stand-in, then the app in its host through the
 * manifest (SysApp, then the launcher); prints each screen it reaches, registering an estate on
 * the way as a manager would.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		System.out.println("card server: " + System.getProperty("ecardkeyb.server"));
		AppTest.server();
		Activity screen = AppTest.launch();
		System.out.println("screen: " + screen.getClass().getSimpleName());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		screen = AppTest.next(screen);
		System.out.println("screen: " + screen.getClass().getSimpleName());
		if (screen instanceof RegisterActivity) {
			String phone = "1390000" + String.format("%04d", System.currentTimeMillis() % 10000);
			((EditText) screen.findViewById(R.id.area_name)).setText("阳光小区");
			((EditText) screen.findViewById(R.id.area_address)).setText("幸福路1号");
			((EditText) screen.findViewById(R.id.input_phone)).setText(phone);
			screen.findViewById(R.id.vercodebutton).performClick();
			AppTest.waitFor(() -> AppTest.server().smsCode(phone) != null);
			((EditText) screen.findViewById(R.id.register_vercode)).setText(AppTest.server().smsCode(phone));
			screen.findViewById(R.id.Submitbutton).performClick();
			AppTest.waitFor(() -> !SysApp.getMe().getConfig().getData("UID").equals(""));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			screen = AppTest.next(screen);
			System.out.println("registered " + phone + ", screen: " + screen.getClass().getSimpleName());
		}
	}
}
