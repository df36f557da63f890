/*
 * Runs AddCardActivity, CardlistActivity and AlterActivity under Robolectric against the card
 * server from AppTest. Each test first registers a fresh account with AppTest.newAccount and seeds
 * doors, keys and cards through AppTest.post. It then works the screens through clicks, popups,
 * scroll callbacks and results handed back by hand, and checks both what the views show and what
 * the server's 313 listing holds. The helpers at the end pick a door, change a room, confirm a
 * delete, read row or view text, draw a QR preview frame and answer contact queries.
 */
package com.velsalio.ecardkeyb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dtr.zbar.scan.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;
import com.velsalio.ecardkeyb.data.DoorObj;
import com.velsalio.ecardkeyb.data.UserInfo;
import com.velsalio.ecardkeyb.libs.NetInterface;
import com.velsalio.ecardkeyb.list.AlterActivity;
import com.velsalio.ecardkeyb.list.CardlistActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Adding a phone key or an IC card, listing them, changing a room and deleting one. */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {

	@Test
	public void phoneKeyAddedForPickedDoorAndContactRaisesHomeCount() throws Exception {
		AppTest.newAccount();
		AppTest.post("code", "241", "lock_name", "东大门", "ssid_suf", "");
		AppTest.post("code", "241", "lock_name", "西大门", "ssid_suf", "");
		AppTest.post("code", "246", "lock_name", "一号楼", "ssid_suf", "");
		// Unlike AppTest.start, an ActivityController lets the test pause the home screen now and
		// resume it at the end to read the count it shows.
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
		home.get().findViewById(R.id.add_card_cellphone).performClick();
		final AddCardActivity add = (AddCardActivity) AppTest.next(home.get());
		home.pause();
		// The door list loads over the network, so nothing can be picked until DoorObjdata has
		// entries.
		AppTest.waitFor(() -> add.DoorObjdata.size() > 0);

		add.findViewById(R.id.Submitbutton).performClick();
		// Submitting with no door, room or number is expected to toast str_error_data.
		assertEquals(add.getString(R.string.str_error_data), ShadowToast.getTextOfLatestToast());

		// Three doors were seeded, but the picker offers two entries: the first is named 所有大门 and
		// the second is the 246 door, whose name then shows in accessname.
		ListView doors = pickDoor(add, 1);
		assertEquals(2, doors.getAdapter().getCount());
		assertEquals("所有大门", ((DoorObj) doors.getAdapter().getItem(0)).Name);
		assertEquals("一号楼", ((TextView) add.findViewById(R.id.accessname)).getText().toString());

		// Registers PhoneContacts under the contacts authority, so the lookups that follow the
		// pick reach its query.
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		add.findViewById(R.id.address_book).performClick();
		Intent pick = shadowOf(add).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Hands back contact 7 as a successful pick; the number field then holds the one number
		// that PhoneContacts gives.
		shadowOf(add).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)));
		assertEquals("13812345678", ((EditText) add.findViewById(R.id.editText3)).getText().toString());

		((EditText) add.findViewById(R.id.editText1)).setText("3-201");
		add.findViewById(R.id.Submitbutton).performClick();
		// The activity finishing marks a successful add, after which the key count and the
		// server's first listed entry must match the door, number and room.
		AppTest.waitFor(add::isFinishing);
		assertEquals(1, SysApp.getMe().getUserInfo().PhoneCardNum);
		JSONObject key = AppTest.post("code", "313", "offset", "0", "limit", "20").getJSONArray("infos").getJSONObject(0);
		assertEquals("一号楼", key.getString("lock_name"));
		assertEquals("13812345678", key.getString("phone"));
		assertEquals("3-201", key.getString("b_remark"));

		// After the resume, the count text must read one key, no cards, and Gate plus DoorNum
		// doors.
		home.resume();
		UserInfo user = SysApp.getMe().getUserInfo();
		assertEquals(String.format(add.getString(R.string.str_count_info), 1, 0, user.Gate + user.DoorNum),
				((TextView) home.get().findViewById(R.id.ListInfotextView)).getText().toString());
	}

	@Test
	public void icCardNumberTypedOrScannedGoesOutAsDecimal() throws Exception {
		AppTest.newAccount();
		AppTest.post("code", "246", "lock_name", "一号楼", "ssid_suf", "");
		MainActivity main = AppTest.start(MainActivity.class, new Intent());
		main.findViewById(R.id.add_card_entrance).performClick();
		final AddCardActivity add = (AddCardActivity) AppTest.next(main);
		AppTest.waitFor(() -> add.DoorObjdata.size() > 0);
		pickDoor(add, 0);
		((EditText) add.findViewById(R.id.editText1)).setText("5-501");
		TextView number = add.findViewById(R.id.editText4);
		// X and Y are not hex digits, so the submit is expected to stop with str_error_getdata.
		number.setText("12XY");
		add.findViewById(R.id.Submitbutton).performClick();
		assertEquals(add.getString(R.string.str_error_getdata), ShadowToast.getTextOfLatestToast());

		// a tap on the number opens one scanner; its camera shows one frame holding a QR code
		number.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// DOWN above and UP here make one tap, and only one scanner may start from it, so no
		// second activity is queued.
		number.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		CaptureActivity capture = (CaptureActivity) AppTest.next(add);
		assertNull(shadowOf(add).getNextStartedActivity());
		SurfaceView preview = capture.findViewById(R.id.capture_preview);
		// Fires surfaceCreated on each callback the preview holder registered, so the capture
		// screen acts as if its preview surface were ready.
		for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			c.surfaceCreated(preview.getHolder());
		// The camera comes from the capture screen's private mCamera field, so one preview frame
		// can be pushed into it.
		Camera camera = ReflectionHelpers.getField(capture, "mCamera");
		shadowOf(camera).invokePreviewCallback(qrFrame("1A2B3C4D", camera.getParameters().getPreviewSize()));
		assertTrue(capture.isFinishing());
		// The scan result is delivered back by hand after the scanner has finished.
		shadowOf(add).receiveResult(capture.getIntent(), shadowOf(capture).getResultCode(),
				shadowOf(capture).getResultIntent());
		assertEquals("1A2B3C4D", number.getText().toString());

		add.findViewById(R.id.Submitbutton).performClick();
		AppTest.waitFor(add::isFinishing);
		assertEquals(1, SysApp.getMe().getUserInfo().RFIDCardNum);
		JSONObject card = AppTest.post("code", "313", "offset", "0", "limit", "20").getJSONArray("infos").getJSONObject(0);
		// The hex number is sent in decimal: 0x1A2B3C4D is 439041101.
		assertEquals(String.valueOf(0x1A2B3C4DL), card.getString("card_number"));

		// with the server out of reach, the door list at startup and a submit both report it and
		// the submit can be tried again
		main.findViewById(R.id.add_card_entrance).performClick();
		final AddCardActivity again = (AddCardActivity) AppTest.next(main);
		AppTest.waitFor(() -> again.DoorObjdata.size() > 0);
		pickDoor(again, 0);
		((EditText) again.findViewById(R.id.editText1)).setText("5-502");
		number = again.findViewById(R.id.editText4);
		number.setText("1A2B3C4E");
		// Records the toast count; the next line then stops the HttpServer inside the card server,
		// so every later request fails to connect.
		int toasts = ShadowToast.shownToastCount();
		((HttpServer) ReflectionHelpers.getField(AppTest.server(), "mHttp")).stop(0);
		again.findViewById(R.id.Submitbutton).performClick();
		main.findViewById(R.id.add_card_entrance).performClick();
		AppTest.next(main);
		// Two more toasts are expected, one from the failed submit and one from the new screen's
		// door list.
		AppTest.waitFor(() -> ShadowToast.shownToastCount() == toasts + 2);
		ReflectionHelpers.setStaticField(AppTest.class, "server", null); // the next test starts a new one
		assertEquals(again.getString(R.string.str_error_network), ShadowToast.getTextOfLatestToast());
		// After the network error the submit button is enabled again, so the add can be retried.
		assertTrue(again.findViewById(R.id.Submitbutton).isEnabled());
	}

	@Test
	public void icCardListPagesRefreshesAndOpenedCardIsChangedAndDeleted() throws Exception {
		AppTest.newAccount();
		String lid = AppTest.post("code", "246", "lock_name", "一号楼", "ssid_suf", "").getString("lid");
		// Twenty-five cards are numbered from 0xabc00 upward, so page one holds 20 of them and
		// page two the last 5.
		for (int ii = 0; ii < 25; ii++)
			AppTest.post("code", "342", "lid", lid, "b_remark", "1-" + ii, "card_number", String.valueOf(0xabc00 + ii));
		MainActivity main = AppTest.start(MainActivity.class, new Intent().putExtra("source", "add"));
		AppTest.waitFor(() -> SysApp.getMe().getUserInfo().RFIDCardNum == 25);
		main.findViewById(R.id.ICcard_list).performClick();
		final CardlistActivity list = (CardlistActivity) AppTest.next(main);
		final ListView rows = list.findViewById(R.id.listView1);
		AppTest.waitFor(() -> rows.getAdapter().getCount() == 21); // 20 rows and the footer
		// Numbers are sent in decimal and come back shown as upper-case hex: 0xabc00 (703488)
		// shows as ABC00.
		assertEquals("ABC00", text(rows, 0, R.id.textView4));

		// With first visible 1, 20 visible and 21 in all, the last visible item is index 20, which
		// is the footer.
		list.onScroll(rows, 1, 20, 21); // the footer comes into view
		list.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		shadowOf(Looper.getMainLooper()).idle();
		list.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE); // again, before the page has come
		Handler net = ReflectionHelpers.getField(list, "mHandler");
		// After the repeated idle report, the list's handler must hold no message with what 2.
		assertFalse(net.hasMessages(2));
		// Page two brings 5 cards, fewer than 20, so the footer goes, leaving 25 rows; row 24 is
		// card 24, 0xabc18.
		AppTest.waitFor(() -> rows.getAdapter().getCount() == 25); // the last page drops the footer
		assertEquals("ABC18", text(rows, 24, R.id.textView4));
		list.findViewById(R.id.refresh_data).performClick();
		// A refresh reloads page one and puts the footer back once, and a second refresh while
		// still on page one leaves one footer.
		AppTest.waitFor(() -> rows.getAdapter().getCount() == 21); // the footer is back, once
		list.findViewById(R.id.refresh_data).performClick();
		assertEquals(1, rows.getFooterViewsCount());
		// Waits for the refresh dialog to close before paging again.
		AppTest.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		list.onScroll(rows, 1, 20, 21);
		list.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		AppTest.waitFor(() -> rows.getAdapter().getCount() == 25); // it pages again

		// A freshly built row for position 0 still carries the click that opens AlterActivity for
		// that card.
		rows.getAdapter().getView(0, null, rows).performClick();
		AlterActivity alter = (AlterActivity) AppTest.next(list);
		assertEquals("ABC00", text(alter, R.id.card_number));
		assertEquals("一号楼", text(alter, R.id.door_name));
		changeRoom(alter, "8-808");
		deleteAfterConfirm(alter);
		// The delete lowers the saved card count from 25 to 24.
		assertEquals(24, SysApp.getMe().getUserInfo().RFIDCardNum);

		// a page whose first card number is not numeric: that row is reported, the next one shows
		net.dispatchMessage(Message.obtain(net, 313, new JSONObject("{result:1,infos:[{card_number:'12XY'},{card_number:'255'}]}")));
		// In the reply handed to the handler above, 12XY is reported with str_error_data_format
		// and 255 is added as FF at index 25, after the 25 rows already shown.
		assertEquals(list.getString(R.string.str_error_data_format), ShadowToast.getTextOfLatestToast());
		assertEquals(26, rows.getAdapter().getCount());
		assertEquals("FF", text(rows, 25, R.id.textView4));
	}

	@Test
	public void phoneKeyListSkipsCardsAndOpenedKeyIsChangedAndDeleted() throws Exception {
		AppTest.newAccount();
		AppTest.post("code", "241", "lock_name", "东大门", "ssid_suf", "");
		for (int ii = 0; ii < 20; ii++) // a first page of cards alone
			AppTest.post("code", "342", "lid", "0", "b_remark", "9-9", "card_number", "99" + ii);
		AppTest.post("code", "341", "lid", "0", "b_remark", "2-202", "phone", "13800000002");
		MainActivity main = AppTest.start(MainActivity.class, new Intent().putExtra("source", "add"));
		AppTest.waitFor(() -> SysApp.getMe().getUserInfo().PhoneCardNum == 1);
		main.findViewById(R.id.cellphonecard_list).performClick();
		final CardlistActivity list = (CardlistActivity) AppTest.next(main);
		final ListView rows = list.findViewById(R.id.listView1);
		// Before any row exists, position 0 of the adapter is the footer itself.
		final View footer = rows.getAdapter().getView(0, null, rows);
		AppTest.waitFor(() -> footer.getVisibility() == View.GONE); // the first page came, with no key
		// With only the footer in view, an idle report asks for the next page, which holds the key
		// and drops the footer.
		list.onScroll(rows, 0, 1, 1);
		list.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		AppTest.waitFor(() -> rows.getFooterViewsCount() == 0);
		assertEquals(1, rows.getAdapter().getCount());
		// A key with lid 0 shows the door name 所有大门.
		assertEquals("所有大门", text(rows, 0, R.id.textView2));
		assertEquals("13800000002", text(rows, 0, R.id.textView4));

		rows.getAdapter().getView(0, null, rows).performClick();
		AlterActivity alter = (AlterActivity) AppTest.next(list);
		// For a phone key, the delete button reads delete_phone.
		assertEquals(alter.getString(R.string.delete_phone), text(alter, R.id.delete_card_alter));
		changeRoom(alter, "2-203");
		deleteAfterConfirm(alter);
		assertEquals(0, SysApp.getMe().getUserInfo().PhoneCardNum);

		// a refresh whose request fails on the network closes its dialog
		list.findViewById(R.id.refresh_data).performClick();
		Handler net = ReflectionHelpers.getField(list, "mHandler");
		// Feeds the handler a network-error message directly instead of stopping the server.
		net.dispatchMessage(Message.obtain(net, NetInterface.Net_Exception_Error, "java.net.ConnectException"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Opens the door picker and picks the entry at position; returns the picker's list. */
	private static ListView pickDoor(AddCardActivity add, int position) {
		add.findViewById(R.id.selectaccess).performClick();
		// The picker is the latest popup window, and its list has the id list.
		ListView doors = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.list);
		doors.performItemClick(null, position, position);
		// Idling runs the work the item click posted before the caller reads the result.
		shadowOf(Looper.getMainLooper()).idle();
		return doors;
	}

	/** The room shows at once and reaches the server. */
	private static void changeRoom(AlterActivity alter, final String room) throws Exception {
		alter.findViewById(R.id.card_alter_room).performClick();
		View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((EditText) pop.findViewById(R.id.namestr)).setText(room);
		pop.findViewById(R.id.Submitbutton).performClick();
		// The room field updates at once, and the server copy is polled until the listing contains
		// the new b_remark.
		assertEquals(room, text(alter, R.id.room_number));
		AppTest.waitFor(() -> AppTest.post("code", "313", "offset", "0", "limit", "50").toString()
				.contains("\"b_remark\":\"" + room + "\""));
	}

	private static void deleteAfterConfirm(AlterActivity alter) throws Exception {
		alter.findViewById(R.id.delete_card_alter).performClick();
		// Presses the confirm dialog's positive button; the screen finishing shows that the delete
		// is done.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTest.waitFor(alter::isFinishing);
	}

	private static String text(ListView rows, int position, int id) {
		// Builds a new row view for the position, so the text is what the adapter would show
		// there.
		return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** A preview frame (NV21) of the given size whose luminance holds a QR code of text. */
	private static byte[] qrFrame(String text, Camera.Size size) throws Exception {
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		// NV21 holds a width × height luminance plane followed by half as many bytes of chroma, so
		// 640 × 480 gives 460800 bytes; only luminance is written.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// The 300 × 300 code goes in the top-left corner: dark modules become 0 and everything
		// else 255.
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				frame[y * size.width + x] = (byte) (x < 300 && y < 300 && code.get(x, y) ? 0 : 255);
		return frame;
	}

	/** Stands in for the phone's contacts app: any contact has the number 13812345678. */
	public static class PhoneContacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Phone-number lookups get one row with 13812345678; any other query gets a contact
			// row whose id is the URI's last segment.
			if (uri.getPath().startsWith("/data/phones")) {
				MatrixCursor phones = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER });
				phones.addRow(new Object[] { "13812345678" });
				return phones;
			}
			MatrixCursor contact = new MatrixCursor(new String[] { ContactsContract.Contacts._ID,
					ContactsContract.Contacts.DISPLAY_NAME });
			contact.addRow(new Object[] { uri.getLastPathSegment(), "王五" });
			return contact;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
