/*
 * Checks the home screen, its buttons and its back-key exit, then the account details screen and
 * the email binding screen. Each test runs under a new account from AppTest.newAccount and starts
 * its screens through AppTest.start. The tests check what each screen shows and which screens its
 * buttons start, taken from the shadow's queue of started intents. They also check what the
 * screens save into SysApp's config and user info. Server state is changed through AppTest.post
 * before a screen is started again to check refreshed counts.
 */
package com.velsalio.ecardkeyb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velsalio.ecardkeyb.dooroperation.DetailsActivity;
import com.velsalio.ecardkeyb.dooroperation.EmailActivity;
import com.velsalio.ecardkeyb.dooroperation.NewsActivity;
import com.velsalio.ecardkeyb.dooroperation.SyncActivity;
import com.velsalio.ecardkeyb.list.CardlistActivity;
import com.velsalio.ecardkeyb.list.DoorlistActivity;
import com.velsalio.ecardkeyb.view.PageHead;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The home screen, the account details and the email binding. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Test
	public void homeShowsEstateRegistersPushIdAndReloginsAfterAdd() throws Exception {
		AppTest.newAccount();
		final MainActivity main = AppTest.start(MainActivity.class, new Intent());
		PageHead head = main.findViewById(R.id.MainpageHead);
		assertEquals("阳光小区", head.TitleView.getText().toString());
		assertEquals("幸福路1号", ((TextView) main.findViewById(R.id.AddrtextView)).getText().toString());
		final TextView counts = main.findViewById(R.id.ListInfotextView);
		// A new account starts with all three counts at zero.
		assertEquals(String.format(main.getString(R.string.str_count_info), 0, 0, 0), counts.getText().toString());
		// The device id is saved asynchronously, so the test waits for it before comparing it with
		// the user info.
		AppTest.waitFor(() -> !SysApp.getMe().getConfig().getData("deviceid").equals(""));
		assertEquals(SysApp.getMe().getConfig().getData("deviceid"), SysApp.getMe().getUserInfo().deviceid);

		// A door and a card with a phone number are added on the server. A home screen started
		// with source "add" then shows counts 1, 0, 1.
		AppTest.post("code", "241", "lock_name", "东大门", "ssid_suf", "");
		AppTest.post("code", "341", "lid", "0", "b_remark", "1-101", "phone", "13800000001");
		MainActivity again = AppTest.start(MainActivity.class, new Intent().putExtra("source", "add"));
		final TextView counts2 = again.findViewById(R.id.ListInfotextView);
		// The counts change only after a server round trip, so they are polled rather than read
		// once.
		AppTest.waitFor(() -> counts2.getText().toString().equals(String.format(main.getString(R.string.str_count_info), 1, 0, 1)));
	}

	@Test
	public void homeButtonsOpenTheirScreensAndBackTwiceExits() throws Exception {
		AppTest.newAccount();
		MainActivity main = AppTest.start(MainActivity.class, new Intent());
		// Each row holds a button id, the activity class the button must start, and an optional
		// extra name with its expected value; a null name skips the extra check.
		Object[][] buttons = {
				{ R.id.add_card_entrance, AddCardActivity.class, "add", "phone" },
				{ R.id.add_card_cellphone, AddCardActivity.class, "add", "card" },
				{ R.id.ICcard_list, CardlistActivity.class, "card", "ic" },
				{ R.id.cellphonecard_list, CardlistActivity.class, "card", "phone" },
				{ R.id.access_control_entrance, DoorlistActivity.class, null, null },
				{ R.id.sync_data, SyncActivity.class, null, null },
				{ R.id.refresh_login, DetailsActivity.class, null, null } };
		for (Object[] b : buttons) {
			main.findViewById((Integer) b[0]).performClick();
			// getNextStartedActivity removes the intent it returns, so each click is checked
			// against its own intent.
			Intent i = shadowOf(main).getNextStartedActivity();
			assertEquals(((Class<?>) b[1]).getName(), i.getComponent().getClassName());
			if (b[2] != null)
				assertEquals(b[3], i.getStringExtra((String) b[2]));
		}

		// A login screen is started so the test can check that leaving home finishes it too.
		Activity login = AppTest.start(LoginActivity.class, new Intent());
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press leaves home open; the second finishes home and the login screen.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(main.isFinishing());
		assertTrue(login.isFinishing());
	}

	@Test
	public void detailsShowAccountOpenNewsAndEmailAndLogOut() throws Exception {
		String phone = AppTest.newAccount();
		DetailsActivity details = AppTest.start(DetailsActivity.class, new Intent());
		assertEquals(String.format(details.getString(R.string.account_show), phone),
				((TextView) details.findViewById(R.id.accountstr)).getText().toString());
		details.findViewById(R.id.news_show).performClick();
		assertEquals(NewsActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
		details.findViewById(R.id.binding_email).performClick();
		assertEquals(EmailActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());

		// Logging out starts LoginActivity, clears the saved account, zeroes the user id and
		// finishes the details screen.
		details.findViewById(R.id.log_out).performClick();
		assertEquals(LoginActivity.class, AppTest.next(details).getClass());
		assertEquals("", SysApp.getMe().getConfig().getData("Account"));
		assertEquals(0, SysApp.getMe().getUserInfo().UID);
		assertTrue(details.isFinishing());
	}

	@Test
	public void emailBindSwitchesToBoundViewAndChangeReopensForm() throws Exception {
		AppTest.newAccount();
		final EmailActivity email = AppTest.start(EmailActivity.class, new Intent());
		final View bound = email.findViewById(R.id.deleteemail);
		final EditText input = email.findViewById(R.id.emailstr);
		assertEquals(View.GONE, bound.getVisibility());

		// An invalid address keeps the form in place. The toast must be readable text rather than
		// literal backslash-u escapes.
		input.setText("not-an-email");
		email.findViewById(R.id.Submitbutton).performClick();
		AppTest.waitFor(() -> ShadowToast.shownToastCount() > 0);
		assertFalse(ShadowToast.getTextOfLatestToast().contains("\\u"));
		assertEquals(View.GONE, bound.getVisibility());

		input.setText("wy@example.com");
		email.findViewById(R.id.Submitbutton).performClick();
		// Binding takes a server round trip, so the test waits for the bound view to appear.
		AppTest.waitFor(() -> bound.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, input.getVisibility());
		assertEquals("wy@example.com", ((TextView) email.findViewById(R.id.emailing)).getText().toString());
		assertEquals("wy@example.com", SysApp.getMe().getUserInfo().Email);

		// Change switches back to the form at once, since the checks follow the click with no
		// wait.
		email.findViewById(R.id.deleteemailaction).performClick();
		assertEquals(View.GONE, bound.getVisibility());
		assertEquals(View.VISIBLE, input.getVisibility());
	}
}
