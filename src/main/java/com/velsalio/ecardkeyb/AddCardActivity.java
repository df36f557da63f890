/*
 * Screen for registering either a phone number or an IC card against a door lock. onCreate reads
 * the "add" extra to choose the mode, shows the matching inputs and starts a background fetch of
 * the lock list, whose reply arrives on mHandler and fills DoorObjdata. The user picks a lock from
 * a popup over that list, and the position passes through the second handler, which sets lid. On
 * submit, addUser or addCard posts the request on a worker thread, and mHandler then handles the
 * result, the wait dialog and the submit button.
 */
package com.velsalio.ecardkeyb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dtr.zbar.scan.CaptureActivity;
import com.velsalio.ecardkeyb.data.DoorObj;
import com.velsalio.ecardkeyb.libs.ComUtils;
import com.velsalio.ecardkeyb.libs.NetInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddCardActivity extends Activity {
	protected static final String TAG = "AddCardActivity";

	NetInterface mNetObj;

	private ProgressDialog mWaitDialog;
	private Button mSubmitView;
	private EditText mHouseNo;
	private EditText mName;
	private EditText mPhone;
	private TextView mCardNo;
	private LinearLayout returnview;
	private LinearLayout select_number;
	private LinearLayout refresh_data;
	private TextView titlestr;
	private TextView accessname;
	private LinearLayout selectaccess;
	/**
	 * Filled only by the lock-list reply; popup positions index straight into it, so its order
	 * must match what the adapter shows.
	 */
	List<DoorObj> DoorObjdata = new ArrayList<DoorObj>();

	/**
	 * Set in onCreate from the "add" extra: "card" gives 0, which routes submit to addUser; any
	 * other value gives 1, which routes it to addCard.
	 */
	private int mCurType = 0;// 0 usr 1 card
	/**
	 * Lock ID sent with either request; it stays 0 until a lock is picked, the same ID the list
	 * gives its all-gates entry.
	 */
	private int lid = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_card);

		mNetObj = new NetInterface(mHandler);
		returnview = (LinearLayout) this.findViewById(R.id.returnview);

		select_number = (LinearLayout) this.findViewById(R.id.select_number);

		refresh_data = (LinearLayout) this.findViewById(R.id.refresh_data);
		// INVISIBLE rather than GONE, so the hidden view still keeps its space in the layout.
		refresh_data.setVisibility(View.INVISIBLE);

		titlestr = (TextView) this.findViewById(R.id.titlestr);
		accessname = (TextView) this.findViewById(R.id.accessname);
		selectaccess = (LinearLayout) this.findViewById(R.id.selectaccess);
		selectaccess.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			
				// The list stays empty until the lock-list reply arrives, so a tap before then
				// only shows a toast.
				if (DoorObjdata.size() > 0) {
					show_list(v, DoorObjdata);
				} else {
					Toast.makeText(AddCardActivity.this, R.string.none_door,
							Toast.LENGTH_SHORT).show();
				}

			}
		});

		mSubmitView = (Button) this.findViewById(R.id.Submitbutton);

		mHouseNo = (EditText) this.findViewById(R.id.editText1);
		mName = (EditText) this.findViewById(R.id.editText2);

		mPhone = (EditText) this.findViewById(R.id.editText3);
		mCardNo = (TextView) this.findViewById(R.id.editText4);
		mCardNo.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the finger-up event opens the scanner, so one tap starts one scan;
				// returning false leaves the event to the view.
				if (event.getAction() != MotionEvent.ACTION_UP) return false;
				Intent openCameraIntent = new Intent(AddCardActivity.this,
						CaptureActivity.class);
				startActivityForResult(openCameraIntent, AppConfig.SCAN_QR_RESULT);
				return false;
			}
		});

		// getStringExtra gives null when the extra is absent, and equals on null throws, so
		// callers must always pass "add".
		String reportNameStr = getIntent().getStringExtra("add");

		if (reportNameStr.equals("card")) {
			mCurType = 0;
			titlestr.setText(this.getResources().getString(
					R.string.add_cellphone));
			// The name field is hidden in both modes, so addCard sends whatever it holds, normally
			// an empty string.
			mName.setVisibility(View.GONE);
			select_number.setVisibility(View.VISIBLE);
			mCardNo.setVisibility(View.GONE);
		} else {
			mCurType = 1;
			titlestr.setText(this.getResources()
					.getString(R.string.add_iccard));
			mName.setVisibility(View.GONE);
			select_number.setVisibility(View.GONE);
			mCardNo.setVisibility(View.VISIBLE);

		}

		getDoorList();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// The scanner's reply is expected with result code -2 and the text in the "result" extra;
		// RESULT_OK is the contact picker's reply to request code 0.
		if (resultCode == -2) {
			String strValue = data.getExtras().getString("result");
			if (strValue != null && !strValue.equals("")) {
				mCardNo.setText(strValue);
			}
		} else if (resultCode == Activity.RESULT_OK) {
			ContentResolver resolver = getContentResolver();
			Uri contactData = data.getData();
			// managedQuery ties this cursor to the activity's lifecycle, so it is not closed here,
			// unlike the phone cursor below.
			Cursor cursor = managedQuery(contactData, null, null, null, null);
			cursor.moveToFirst();
			cursor.getString(cursor
					.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
			String id = cursor.getString(cursor
					.getColumnIndex(ContactsContract.Contacts._ID));
			Cursor phone = resolver
					.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
						new String[] { id }, null);
			// When a contact has several numbers, each one overwrites the field, so the last row
			// returned is the one that stays.
			while (phone.moveToNext()) {
				String usernumber = phone
						.getString(phone
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				mPhone.setText(usernumber);
			}
			phone.close();
		}

	}

	public void ButtonClick(View v) {

		// Only three views are routed; the picker started here is answered in onActivityResult.
		switch (v.getId()) {
		case R.id.address_book:

			Intent intent = new Intent(Intent.ACTION_PICK,
					ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(intent, 0);
			break;

		case R.id.Submitbutton:

			if (mCurType == 0)
				addUser();
			else
				addCard();

			break;

		case R.id.returnview:
			// The caller receives 100002 as the result code when the user leaves through the
			// return button.
			setResult(100002, new Intent());
			finish();
			break;

		}
	}

	/**
	 * Runs on the main thread and receives every NetInterface reply for this screen, both the lock
	 * list and the two submits; a JSONException in any branch is only printed, leaving the dialog
	 * and the button as they were.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			try {
				JSONObject recRoot = null;
				String errStr = null;
				switch (msg.what) {

				case NetInterface.Net_Lock_GetList:

					recRoot = (JSONObject) msg.obj;
					// A positive result means success; otherwise the reply carries an "error"
					// string in escaped form, which unicodeToString turns back into text.
					if (recRoot.getInt("result") > 0) {

						// the first gate (type 1) is listed once as "all gates"
						boolean firstGate = true;

						JSONArray infos = recRoot.getJSONArray("infos");
						for (int ii = 0; ii < infos.length(); ii++) {
							DoorObj doorTitle = new DoorObj();
							doorTitle.ID = ((JSONObject) infos.get(ii))
									.getInt("lid");
							doorTitle.Type = ((JSONObject) infos.get(ii))
									.getInt("type");
							doorTitle.Code = ((JSONObject) infos.get(ii))
									.getString("first_time");
							doorTitle.Name = ((JSONObject) infos.get(ii))
									.getString("lock_name");
							doorTitle.UpTime = ComUtils
									.dateToStr(ComUtils
											.intToDate(((JSONObject) infos
													.get(ii)).getInt("first_time")));
							// Only type 6 locks are listed one by one, and locks of other types
							// are dropped. For types [1, 6, 1] the list gets the all-gates entry
							// with ID 0, then the type 6 lock.
							if(doorTitle.Type ==6){
							DoorObjdata.add(doorTitle);
							}
							if (firstGate && doorTitle.Type == 1) {
								doorTitle.ID = 0;
								doorTitle.Name = "所有大门";
								DoorObjdata.add(doorTitle);

								firstGate = false;
							}
						}

					} else {
						errStr = ComUtils.unicodeToString(recRoot
								.getString("error"));
						Toast.makeText(AddCardActivity.this, errStr,
								Toast.LENGTH_SHORT).show();

						// Without a lock list nothing can be submitted, so the screen closes.
						AddCardActivity.this.finish();
					}

					break;

				case NetInterface.Net_Client_AddUser:
					// No null check is needed here, because addUser creates the dialog before it
					// starts the request.
					mWaitDialog.dismiss();
					recRoot = (JSONObject) msg.obj;
					if (recRoot.getInt("result") > 0) {

						Toast.makeText(AddCardActivity.this,
								R.string.str_add_ok, Toast.LENGTH_SHORT).show();

						// The cached user record's count changes only on success, by one.
						SysApp.getMe().getUserInfo().PhoneCardNum++;

						AddCardActivity.this.finish();

					} else {
						errStr = ComUtils.unicodeToString(recRoot
								.getString("error"));
						Toast.makeText(AddCardActivity.this, errStr, 3000)
								.show();

						mSubmitView.setEnabled(true);
					}
					break;
				case NetInterface.Net_Client_AddCard:
					mWaitDialog.dismiss();

					recRoot = (JSONObject) msg.obj;
					if (recRoot.getInt("result") > 0) {
						Toast.makeText(AddCardActivity.this,
								R.string.str_add_ok, Toast.LENGTH_SHORT).show();

						SysApp.getMe().getUserInfo().RFIDCardNum++;

						AddCardActivity.this.finish();

					} else {
						errStr = ComUtils.unicodeToString(recRoot
								.getString("error"));
						Toast.makeText(AddCardActivity.this, errStr,
								Toast.LENGTH_SHORT).show();

						mSubmitView.setEnabled(true);
					}
					break;
				case NetInterface.Net_Exception_Error:
					// The null check matters, because an error from the lock-list fetch can arrive
					// before any submit has created the dialog.
					if (mWaitDialog != null)
						mWaitDialog.dismiss();
					mSubmitView.setEnabled(true);
					Toast.makeText(AddCardActivity.this,
							R.string.str_error_network, Toast.LENGTH_SHORT)
							.show();
					break;
				case NetInterface.Net_Submit_Data_Error:
					if (mWaitDialog != null)
						mWaitDialog.dismiss();
					mSubmitView.setEnabled(true);
					Toast.makeText(AddCardActivity.this,
							R.string.str_error_net_submit, Toast.LENGTH_SHORT)
							.show();
					break;
				case NetInterface.Net_IO_Error:
					if (mWaitDialog != null)
						mWaitDialog.dismiss();
					mSubmitView.setEnabled(true);
					Toast.makeText(AddCardActivity.this,
							R.string.str_error_net_io, Toast.LENGTH_SHORT)
							.show();
					break;
				case NetInterface.Net_URL_Error:
					if (mWaitDialog != null)
						mWaitDialog.dismiss();
					mSubmitView.setEnabled(true);
					Toast.makeText(AddCardActivity.this,
							R.string.str_error_net_url, Toast.LENGTH_SHORT)
							.show();
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();

			}

		}
	};

	private PopupWindow popupWindow = null;

	public void show_list(View view, List<DoorObj> conditiondata) {

		View contentView = LayoutInflater.from(this).inflate(
				R.layout.view_addcard_list, null);
		ListView conditionlist = (ListView) contentView
				.findViewById(R.id.list);
		AddCardAdapter addcardadapter = new AddCardAdapter(
				AddCardActivity.this, conditiondata);

		conditionlist.setAdapter(addcardadapter);
		conditionlist.setOnItemClickListener(new MyItemListener());
		// The popup matches the anchor's width so the drop-down lines up under the selector.
		popupWindow = new PopupWindow(contentView, view.getWidth(),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		// Focusable and outside-touchable together with the background set below let a touch
		// outside the popup dismiss it.
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(this.getResources().getDrawable(
				R.drawable.border_black));
		popupWindow.showAsDropDown(view, 0, 4);

	}

	private final class MyItemListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			popupWindow.dismiss();
			// Hands the clicked position to handler, which reads DoorObjdata at that index; this
			// relies on the adapter showing the list in the same order.
			handler.sendEmptyMessage(position);

		}
	}

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			DoorObj doorobj = DoorObjdata.get(msg.what);
			accessname.setText(doorobj.Name);
			lid = doorobj.ID;
		}
	};

	private void getDoorList() {
		// The request runs off the main thread, since Android forbids network access there; the
		// reply reaches mHandler as Net_Lock_GetList.
		new Thread(new Runnable() {
			@Override
			public void run() {

				Map<String, String> datas = new HashMap<String, String>();
				// Asks for up to 100 locks from offset 0 for the current user's bid.
				datas.put("bid", String.valueOf(SysApp.getMe().getUserInfo().UID));
				datas.put("type", "0");
				datas.put("offset", "0");
				datas.put("limit", "100");

				mNetObj.Common(NetInterface.Net_Lock_GetList, datas);
			}

		}).start();
	}

	private void addUser() {

		final String b_remark = mHouseNo.getText().toString();
		final String phone = mPhone.getText().toString();

		// The lock label is read only to require that it is not empty; it is not sent, and lid
		// identifies the lock instead.
		final String name = accessname.getText().toString();

		if (phone.equals("") || name.equals("") || b_remark.equals("")) {
			Toast.makeText(this, R.string.str_error_data, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		mWaitDialog = ProgressDialog
				.show(this, this.getResources()
						.getString(R.string.str_title_wait), this
						.getResources().getString(R.string.str_submit_data));
		// Stays disabled until a reply; the failure branches of 341 and 342 and the network errors
		// turn it back on.
		mSubmitView.setEnabled(false);

		new Thread(new Runnable() {
			@Override
			public void run() {

				Map<String, String> datas = new HashMap<String, String>();
				datas.put("bid", String.valueOf(SysApp.getMe().getUserInfo().UID));
				datas.put("lid", String.valueOf(lid));
				datas.put("b_remark", b_remark);
				datas.put("phone", phone);
				// Each submit uses a fresh NetInterface, which posts to the same mHandler as the
				// list fetch.
				NetInterface netObj = new NetInterface(mHandler);
				netObj.Common(NetInterface.Net_Client_AddUser, datas);
			}

		}).start();

	}

	private void addCard() {
		try {

			final String b_remark = mHouseNo.getText().toString();
			final String name = mName.getText().toString();
			final String phone = mPhone.getText().toString();
			final String menname = accessname.getText().toString();
			final String cardno = mCardNo.getText().toString();

			// Name and phone are not checked here, so they may be sent empty.
			if (b_remark.equals("") || menname.equals("") || cardno.equals("")) {
				Toast.makeText(this, R.string.str_error_data,
						Toast.LENGTH_SHORT).show();

				return;
			}

			// The card number is read as hexadecimal and sent in decimal, so "1A2B" becomes 6699;
			// text that is not hex, or a value above Long.MAX_VALUE, throws NumberFormatException,
			// which the catch below handles.
			long cardint = Long.parseLong(cardno, 16);

			final String card = String.valueOf(cardint);
			mWaitDialog = ProgressDialog.show(this, AddCardActivity.this
					.getResources().getString(R.string.str_title_wait), this
					.getResources().getString(R.string.str_submit_data));
			mSubmitView.setEnabled(false);

			new Thread(new Runnable() {
				@Override
				public void run() {

					Map<String, String> datas = new HashMap<String, String>();
					datas.put("bid",
							String.valueOf(SysApp.getMe().getUserInfo().UID));
					datas.put("lid", String.valueOf(lid));
					datas.put("phone", phone);
					datas.put("name", name);
					datas.put("b_remark", b_remark);
					datas.put("card_number", card);
					NetInterface netObj = new NetInterface(mHandler);
					netObj.Common(NetInterface.Net_Client_AddCard, datas);
				}

			}).start();

		} catch (Exception e1) {
			// Reached before any dialog is shown, so the submit button is still enabled and the
			// user can correct the number.
			Toast.makeText(this, R.string.str_error_getdata, Toast.LENGTH_SHORT)
					.show();

		}
	}

}
