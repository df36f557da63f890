/*
 * Drives RegisterActivity and LoginActivity under Robolectric against the card server that AppTest
 * starts. The tests check input errors, the code button's countdown, server refusals and what is
 * saved in SysApp's config. Replies come from NetInterface's threads onto the paused main looper,
 * so each step idles the looper or polls with AppTest.waitFor before it asserts. AppTest.next
 * starts whichever screen the current one last asked for.
 */
package com.velsalio.ecardkeyb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.velsalio.ecardkeyb.data.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Registering an estate and logging in with an SMS code, through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void registerAsksCodeSubmitsAndIsSavedForNextLaunch() throws Exception {
		final RegisterActivity reg = AppTest.start(RegisterActivity.class, new Intent());
		final Button vercode = reg.findViewById(R.id.vercodebutton);
		// Five digits fail the phone check, and the click is expected to toast only the phone
		// error.
		type(reg, R.id.input_phone, "12345");
		vercode.performClick();
		assertEquals(reg.getString(R.string.str_error_phone), ShadowToast.getTextOfLatestToast());

		String phone = "13712345678";
		type(reg, R.id.input_phone, phone);
		vercode.performClick();
		// The label formatted with 90 is the first value of the countdown, and the button is
		// expected to stay disabled while it runs.
		AppTest.waitFor(() -> vercode.getText().toString().equals(String.format(reg.getString(R.string.bnt_reget_vercode), 90)));
		assertFalse(vercode.isEnabled());

		reg.findViewById(R.id.Submitbutton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(reg.getString(R.string.str_error_data), ShadowToast.getTextOfLatestToast());

		// Reads the code the server issued for this phone, so that the submit below can succeed.
		String code = AppTest.server().smsCode(phone);
		type(reg, R.id.area_name, "阳光小区");
		type(reg, R.id.area_address, "幸福路1号");
		type(reg, R.id.register_vercode, code);
		reg.findViewById(R.id.Submitbutton).performClick();
		// A non-empty saved UID shows that the reply was handled. Idling one more second of looper
		// time then lets work posted with a delay run before the next screen is read.
		AppTest.waitFor(() -> !SysApp.getMe().getConfig().getData("UID").equals(""));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(AddDoorActivity.class, AppTest.next(reg).getClass());
		assertEquals(phone, SysApp.getMe().getConfig().getData("Account"));
		assertEquals(code, SysApp.getMe().getConfig().getData("PassWord"));
		assertEquals("阳光小区", SysApp.getMe().getUserInfo().Estate);

		// the next launch logs in with what was saved
		SysApp.getMe().setUser(new UserInfo());
		// With the in-memory user cleared above, the saved config is the only place the estate
		// name can come back from.
		final Activity start = AppTest.launch();
		AppTest.waitFor(() -> SysApp.getMe().getUserInfo().Estate.equals("阳光小区"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(AddDoorActivity.class, AppTest.next(start).getClass());
	}

	@Test
	public void registerRefusesAWrongCodeWithTheServersError() throws Exception {
		RegisterActivity reg = AppTest.start(RegisterActivity.class, new Intent());
		type(reg, R.id.area_name, "阳光小区");
		type(reg, R.id.area_address, "幸福路1号");
		type(reg, R.id.input_phone, "13712340000");
		// The server never issued this code, so the submit must fail.
		type(reg, R.id.register_vercode, "000000");
		reg.findViewById(R.id.Submitbutton).performClick();
		AppTest.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertFalse(ShadowToast.getTextOfLatestToast().contains("\\u"));
		assertEquals("", SysApp.getMe().getConfig().getData("UID"));
	}

	@Test
	public void loginFromRegisterWithSmsCode() throws Exception {
		// newAccount registers by posting directly, and the two lines after it empty memory and
		// config so that the app starts logged out.
		String phone = AppTest.newAccount();
		SysApp.getMe().setUser(new UserInfo());
		SysApp.getMe().getConfig().emptydata();

		RegisterActivity reg = AppTest.start(RegisterActivity.class, new Intent());
		reg.findViewById(R.id.register_button).performClick();
		final LoginActivity login = (LoginActivity) AppTest.next(reg);
		type(login, R.id.PhoneeditText, phone);
		final Button vercode = login.findViewById(R.id.VerCodebutton);
		vercode.performClick();
		// Waits for the countdown to start: the button is disabled and its label contains 90.
		AppTest.waitFor(() -> !vercode.isEnabled() && vercode.getText().toString().contains("90"));

		// A wrong code must give a non-empty error without escapes and must leave no UID saved.
		type(login, R.id.VerCodeeditText, "000000");
		login.findViewById(R.id.Submitbutton).performClick();
		AppTest.waitFor(() -> ShadowToast.shownToastCount() > 0);
		String error = ShadowToast.getTextOfLatestToast();
		assertFalse(error.isEmpty() || error.contains("\\u"));
		assertEquals("", SysApp.getMe().getConfig().getData("UID"));

		// With the issued code, the login goes through: it saves the code as PassWord, opens
		// AddDoorActivity and finishes LoginActivity.
		String code = AppTest.server().smsCode(phone);
		type(login, R.id.VerCodeeditText, code);
		login.findViewById(R.id.Submitbutton).performClick();
		AppTest.waitFor(() -> !SysApp.getMe().getConfig().getData("UID").equals(""));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(AddDoorActivity.class, AppTest.next(login).getClass());
		assertEquals(code, SysApp.getMe().getConfig().getData("PassWord"));
		assertTrue(login.isFinishing());
	}
}
