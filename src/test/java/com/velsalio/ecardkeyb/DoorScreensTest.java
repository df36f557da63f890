/*
 * Runs DoorlistActivity, SelectActivity and AddDoorActivity under Robolectric against the card
 * server from AppTest, with a fresh account per test and doors seeded through AppTest.post. The
 * tests page and refresh the door list by calling its scroll callbacks. They check the intents
 * each screen starts through the shadow activity without opening them. They also compare what the
 * screens show or send with what the server's own replies hold.
 */
package com.velsalio.ecardkeyb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.velsalio.ecardkeyb.dooroperation.ChangedoorActivity;
import com.velsalio.ecardkeyb.dooroperation.DeletedoorActivity;
import com.velsalio.ecardkeyb.dooroperation.SelectActivity;
import com.velsalio.ecardkeyb.libs.NetInterface;
import com.velsalio.ecardkeyb.list.DoorlistActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/** The door screens without sound: the list, a door's details and adding a door. */
@RunWith(RobolectricTestRunner.class)
public class DoorScreensTest {

	@Test
	public void doorListPagesRefreshesAndOpensDoors() throws Exception {
		AppTest.newAccount();
		// One 241 door and then fifteen 246 doors make 16 in all: one full page of 15 and one
		// more.
		int gate = AppTest.post("code", "241", "lock_name", "东门", "ssid_suf", "").getInt("lid");
		for (int i = 1; i <= 15; i++)
			AppTest.post("code", "246", "lock_name", "门" + i, "ssid_suf", "");
		DoorlistActivity list = AppTest.start(DoorlistActivity.class, new Intent());
		ListView view = list.findViewById(R.id.listView1);
		// The list has a footer, so its adapter is a HeaderViewListAdapter, and the wrapped count
		// covers the rows alone.
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) view.getAdapter();
		AppTest.waitFor(() -> adapter.getWrappedAdapter().getCount() == 15);
		View row = adapter.getView(0, null, view);
		// The 241 door's name shows with 大门 appended, and a 246 door's name with 门锁.
		assertEquals("东门大门", ((TextView) row.findViewById(R.id.textView2)).getText().toString());
		assertEquals("门1门锁", ((TextView) adapter.getView(1, null, view).findViewById(R.id.textView2)).getText().toString());

		// the footer in view loads the next page, the last short one drops the footer
		list.onScroll(view, 1, 15, 16);
		// With first visible 1, 15 visible and 16 in all, the footer at index 15 is in view, and
		// the idle report asks for page two.
		list.onScrollStateChanged(view, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		shadowOf(Looper.getMainLooper()).idle();
		list.onScrollStateChanged(view, AbsListView.OnScrollListener.SCROLL_STATE_IDLE); // again, before the page has come
		Handler net = ReflectionHelpers.getField(list, "mHandler");
		assertFalse(net.hasMessages(2));
		// Page two holds one door, fewer than 15, so the footer is removed.
		AppTest.waitFor(() -> adapter.getWrappedAdapter().getCount() == 16);
		assertEquals(0, view.getFooterViewsCount());
		list.findViewById(R.id.refresh_data).performClick();
		// A refresh goes back to page one and restores the footer.
		AppTest.waitFor(() -> adapter.getWrappedAdapter().getCount() == 15);
		assertEquals(1, view.getFooterViewsCount());
		list.findViewById(R.id.refresh_data).performClick(); // on page 1, the footer still there
		assertEquals(1, view.getFooterViewsCount());
		AppTest.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// Scrolls to the end by count rather than by fixed numbers; with 15 rows and the footer,
		// end is 16.
		int end = adapter.getCount(); // the list's end: rows and footers
		list.onScroll(view, end - 15, 15, end);
		list.onScrollStateChanged(view, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		AppTest.waitFor(() -> adapter.getWrappedAdapter().getCount() == 16); // the next page loads

		ShadowActivity shadow = shadowOf(list);
		list.findViewById(R.id.add_card_entrance).performClick();
		assertEquals(AddDoorActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		// Row 0 was built before paging and still opens its door: tapping its textView1 starts
		// VerifyDoorActivity for the gate with an empty passphrase.
		row.findViewById(R.id.textView1).performClick();
		Intent open = shadow.getNextStartedActivity();
		assertEquals(VerifyDoorActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("", open.getStringExtra("passphrase"));
		assertEquals(gate, open.getIntExtra("ID", 0));
		// Tapping elsewhere on the row opens SelectActivity with the gate's ID and Type 1.
		row.performClick();
		Intent details = shadow.getNextStartedActivity();
		assertEquals(SelectActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(1, details.getIntExtra("Type", 0));
		assertEquals(gate, details.getIntExtra("ID", 0));

		// a refresh whose request fails on the network closes its dialog
		list.findViewById(R.id.refresh_data).performClick();
		// A network error handed straight to the handler must close the refresh dialog.
		net.dispatchMessage(Message.obtain(net, NetInterface.Net_Exception_Error, "java.net.ConnectException"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void selectFetchesPassphraseRenamesAndOpensDoorScreens() throws Exception {
		AppTest.newAccount();
		JSONObject door = AppTest.post("code", "246", "lock_name", "一号门", "ssid_suf", "");
		int lid = door.getInt("lid");
		// SelectActivity gets the 246 door's ID, name and suffix in its intent, with Type 6.
		ActivityController<SelectActivity> controller = Robolectric.buildActivity(SelectActivity.class, new Intent().putExtra("ID", lid)
				.putExtra("Name", "一号门").putExtra("SSIDEnd", door.getString("ssid_suf")).putExtra("Code", "1").putExtra("Type", 6)
				.putExtra("UpTime", "2024-01-01"));
		// Only create() runs at first, so the delete click below comes before the screen has
		// started.
		SelectActivity select = controller.create().get();
		ShadowActivity shadow = shadowOf(select);
		View delete = select.findViewById(R.id.delete_door);
		delete.performClick();
		assertNull(shadow.getNextStartedActivity()); // not before 282 has answered
		controller.start().resume().visible();
		// Clicks delete on every poll until one of the clicks starts an activity.
		AppTest.waitFor(() -> {
			delete.performClick();
			return shadow.peekNextStartedActivity() != null;
		});
		Intent del = shadow.getNextStartedActivity();
		// The same 282 request, made directly, gives the values that DeletedoorActivity must
		// receive.
		JSONObject info = AppTest.post("code", "282", "lid", "" + lid);
		assertEquals(DeletedoorActivity.class.getName(), del.getComponent().getClassName());
		assertEquals(info.getString("passphrase"), del.getStringExtra("passphrase"));
		// sort is passed as two lower-case hex digits, so 10 becomes 0a.
		assertEquals(String.format("%02x", info.getInt("sort")), del.getStringExtra("sort"));

		select.findViewById(R.id.alter_name).performClick();
		View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((EditText) pop.findViewById(R.id.namestr)).setText("二号门");
		pop.findViewById(R.id.Submitbutton).performClick();
		// The new name shows at once, and the server's first listed door is polled until it
		// carries that name.
		assertEquals("二号门", ((TextView) select.findViewById(R.id.door_name)).getText().toString());
		AppTest.waitFor(() -> AppTest.post("code", "211", "type", "0", "offset", "0", "limit", "15")
				.getJSONArray("infos").getJSONObject(0).getString("lock_name").equals("二号门"));

		// The full SSID is the user's SSIDTag followed by the door's ssid_suf.
		String ssid = SysApp.getMe().getUserInfo().SSIDTag + door.getString("ssid_suf");
		select.findViewById(R.id.sync_data).performClick();
		Intent sync = shadow.getNextStartedActivity();
		assertEquals(UpdateCardsActivity.class.getName(), sync.getComponent().getClassName());
		assertEquals(ssid, sync.getStringExtra("SSIDEnd"));
		select.findViewById(R.id.change_door).performClick();
		Intent change = shadow.getNextStartedActivity();
		assertEquals(ChangedoorActivity.class.getName(), change.getComponent().getClassName());
		// ChangedoorActivity gets the ID as a string, although this screen was given an int.
		assertEquals("" + lid, change.getStringExtra("ID"));
	}

	@Test
	public void addDoorAddsGateOrLockPerPickerThenConfiguresIt() throws Exception {
		AppTest.newAccount();
		AddDoorActivity add = AppTest.start(AddDoorActivity.class, new Intent());
		View submit = add.findViewById(R.id.Submitbutton);
		submit.performClick();
		// An empty name is refused with the lable_input_doorname toast.
		assertEquals(add.getString(R.string.lable_input_doorname), ShadowToast.getTextOfLatestToast());

		((EditText) add.findViewById(R.id.editText1)).setText("东门");
		add.findViewById(R.id.selectaccess).performClick();
		// The picker popup's content view is the ListView itself.
		ListView picker = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Entry 0 labels the door 大门, and submitting creates the door and opens ChangedoorActivity
		// with state add.
		picker.performItemClick(null, 0, 0);
		AppTest.waitFor(() -> ((TextView) add.findViewById(R.id.accessname)).getText().toString().equals("大门"));
		submit.performClick();
		ShadowActivity shadow = shadowOf(add);
		AppTest.waitFor(() -> shadow.peekNextStartedActivity() != null);
		Intent gate = shadow.getNextStartedActivity();
		assertEquals(ChangedoorActivity.class.getName(), gate.getComponent().getClassName());
		assertEquals("add", gate.getStringExtra("state"));

		add.findViewById(R.id.selectaccess).performClick();
		((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 1, 1);
		// Entry 1 labels it 门锁, and the next submit creates a second door.
		AppTest.waitFor(() -> ((TextView) add.findViewById(R.id.accessname)).getText().toString().equals("门锁"));
		submit.performClick();
		AppTest.waitFor(() -> shadow.peekNextStartedActivity() != null);
		Intent lock = shadow.getNextStartedActivity();

		JSONArray doors = AppTest.post("code", "211", "type", "0", "offset", "0", "limit", "15").getJSONArray("infos");
		// Both doors exist, the first with type 1 and the second with type 6, in the order they
		// were made.
		assertEquals(2, doors.length());
		assertEquals(1, doors.getJSONObject(0).getInt("type"));
		assertEquals(6, doors.getJSONObject(1).getInt("type"));
		// The lock's screen gets its lid as a string, along with the SSIDTag plus ssid_suf name.
		assertEquals("" + doors.getJSONObject(1).getInt("lid"), lock.getStringExtra("ID"));
		assertEquals(SysApp.getMe().getUserInfo().SSIDTag + doors.getJSONObject(1).getString("ssid_suf"), lock.getStringExtra("SSIDEnd"));
	}
}
