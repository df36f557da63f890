/*
 * Shows one door lock's details, taken from the launching Intent, and links to the rename, sync,
 * permission-change and delete screens. onCreate fills the labels from the extras and posts
 * DownDoorData. DownDoorData asks the server for the lock's passphrase and sort through
 * NetInterface, and the replies come back as messages on mHandler. The handler shows network
 * errors as toasts. On a successful query it stores the passphrase and a two-digit hex sort, then
 * sets issort, which enables the delete action.
 */
package com.velsalio.ecardkeyb.dooroperation;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import com.velsalio.ecardkeyb.R;
import com.velsalio.ecardkeyb.SysApp;
import com.velsalio.ecardkeyb.UpdateCardsActivity;
import com.velsalio.ecardkeyb.libs.JsonGet;
import com.velsalio.ecardkeyb.libs.NetInterface;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SelectActivity extends Activity {
	private TextView titlestr;
	private LinearLayout refresh_data;
	private TextView equipment_number;
	private TextView synctime;
	private TextView door_name;
	private TextView door_property;

	private int DoorID; // ID
	private int Type; // 门的类型
	private String Code; // 设备编号
	private String DoorName; // 名称
	private String SSID; // wifi查找的名字
	private String passphrase;
	/**
	 * Two-character hex text built from the server's integer sort. For example, 5 becomes "05". It
	 * stays null until the lock query succeeds.
	 */
	private String sort; // 返回的标示
	private String UpTime; // 时间

	private PopupWindow menuPop;
	/**
	 * Set to true only by a successful Net_Lock_QueryPass reply; until then the delete button does
	 * nothing.
	 */
	private boolean issort = false;
	private Dialog mDownloadDialog;
	/**
	 * Constructed with mHandler, so every request result is delivered to handleMessage.
	 */
	private NetInterface mNetObj;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select);
		mNetObj = new NetInterface(mHandler);

		titlestr = (TextView) findViewById(R.id.titlestr);
		titlestr.setText(String.format(getResources().getString(
				R.string.access_control)));

		refresh_data = (LinearLayout) findViewById(R.id.refresh_data);

		refresh_data.setVisibility(View.INVISIBLE);

		// 接收智能门锁的信息
		Intent intent = this.getIntent();
		DoorID = intent.getIntExtra("ID", 0);
		Type = intent.getIntExtra("Type", 0);
		DoorName = intent.getStringExtra("Name");
		Code = intent.getStringExtra("Code");
		UpTime = intent.getStringExtra("UpTime");
		// The full network name is the user's SSIDTag prefix followed by the "SSIDEnd" extra.
		SSID = SysApp.getMe().getUserInfo().SSIDTag
				+ intent.getStringExtra("SSIDEnd");
		equipment_number = (TextView) findViewById(R.id.equipment_number);
		equipment_number.setText(Code);
		synctime = (TextView) findViewById(R.id.synctime);
		synctime.setText(UpTime);
		door_name = (TextView) findViewById(R.id.door_name);
		door_name.setText(DoorName);
		door_property = (TextView) findViewById(R.id.door_property);
		// Type 6 selects one explanation string; every other value, including the default 0 when
		// the extra is absent, selects the gate text.
		if (Type == 6) {
			door_property.setText(getResources().getString(
					R.string.lable_title_doorexplain));
		} else {
			door_property.setText(getResources().getString(
					R.string.lable_gate_doorexplain));
		}
		// Posting instead of calling directly queues the server query to run after onCreate
		// returns.
		mHandler.post(DownDoorData);
	}

	/**
	 * 使屏幕后面变成黑颜色的
	 */
	public void backgroundAlpha(float bgAlpha) {
		// Changes the whole window's alpha: 0.5 dims the screen while the rename popup is open,
		// and onDismiss restores it with 1.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha;
		getWindow().setAttributes(lp);
	}

	/**
	 * Dispatches clicks by view id; ids not listed fall through and are ignored.
	 */
	public void ButtonClick(View v) {
		switch (v.getId())
		{
		case R.id.alter_name: // 修改名称
		{
			backgroundAlpha(0.5f);
			LayoutInflater inflater = LayoutInflater.from(this);
			View view = inflater.inflate(R.layout.view_alter, null);// 弹出框的布局
			final EditText namestr = (EditText) view
					.findViewById(R.id.namestr);
			namestr.setText(door_name.getText().toString());
			namestr.requestFocus();
			Button Submitbutton = (Button) view.findViewById(R.id.Submitbutton);
			Submitbutton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// The label changes before the server answers; a failed reply only shows a
					// toast and does not restore the old name.
					door_name.setText(namestr.getText().toString());
					Map<String, String> map = new HashMap<String, String>();
					map.put("bid",
							String.valueOf(SysApp.getMe().getUserInfo().UID));
					map.put("lid", String.valueOf(DoorID)); // 当前的ID
					map.put("lock_name", namestr.getText().toString()); // 修改的名称
					mNetObj.Common(NetInterface.Net_Lock_Edit_Name, map);
					menuPop.dismiss();
				}
			});
			// Horizontal offset (width - popW) / 2 with Gravity.RIGHT centres the popup. For
			// example, a 1080 px screen and an 800 px popup give 140 px from the right edge, which
			// leaves 140 px on the left too.
			int popW = (int) getResources().getDimension(
					R.dimen.alter_frame_width);
			menuPop = new PopupWindow(view, popW, LayoutParams.WRAP_CONTENT,
					false);
			ColorDrawable dw = new ColorDrawable(0xff333333);
			menuPop.setBackgroundDrawable(dw);
			menuPop.setOutsideTouchable(true);
			menuPop.update();
			// Focusable, so the EditText inside the popup can receive keyboard input.
			menuPop.setFocusable(true);
			int[] location = new int[2];
			v.getLocationOnScreen(location);
			int nX = (int) getResources().getDimension(R.dimen.menu_top_padd);
			// Places the popup just below the tapped button, lower by the menu_top_padd dimension.
			int nY = location[1] + v.getHeight() + nX;
			@SuppressWarnings("deprecation")
			int width = getWindowManager().getDefaultDisplay().getWidth();

			menuPop.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss() {
					backgroundAlpha(1f);
					menuPop.dismiss();
				}
			});
			menuPop.showAtLocation(v, Gravity.RIGHT | Gravity.TOP,
					(width - popW) / 2, nY);
		}
		break;
		case R.id.returnview: // 返回页面
			finish();
			break;
		case R.id.sync_data: // 同步数据
		{
			Intent syncdata = new Intent(SelectActivity.this,
					UpdateCardsActivity.class);
			syncdata.putExtra("ID", DoorID);
			syncdata.putExtra("Name", DoorName);
			// Sends the combined SSID, not just the suffix, under the "SSIDEnd" key.
			syncdata.putExtra("SSIDEnd", SSID);
			startActivity(syncdata);
		}
		break;
		case R.id.change_door: { // 更换开锁权限
			Intent change = new Intent(SelectActivity.this,
					ChangedoorActivity.class);
			// The ID is passed here as a String, while the sync and delete screens receive it as
			// an int.
			change.putExtra("ID", String.valueOf(DoorID));
			change.putExtra("Name", DoorName);
			change.putExtra("SSIDEnd", SSID);
			startActivity(change);
		}
		break;
		case R.id.delete_door: { // 删除门锁
			// Needs the passphrase and sort from a completed query; a tap before then is silently
			// ignored.
			if (issort) {
				Intent delete = new Intent(SelectActivity.this,
						DeletedoorActivity.class);
				delete.putExtra("ID", DoorID);
				delete.putExtra("Name", DoorName);
				delete.putExtra("SSIDEnd", SSID);
				delete.putExtra("passphrase", passphrase);
				delete.putExtra("sort", sort);
				startActivity(delete);
			}
		}
			break;
		default:
			break;
		}

	}

	/**
	 * Created as a field initializer, so it already exists when onCreate passes it to
	 * NetInterface.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String errStr;
			switch (msg.what) {
				case NetInterface.Net_Exception_Error: // 无网络
					Toast.makeText(SelectActivity.this,
							R.string.str_error_network, Toast.LENGTH_SHORT)
							.show();
					break;
				case NetInterface.Net_Submit_Data_Error: // 请求发送失败
					Toast.makeText(SelectActivity.this,
							R.string.str_error_net_submit, Toast.LENGTH_SHORT)
							.show();
					break;
				case NetInterface.Net_IO_Error: // IO错误
					Toast.makeText(SelectActivity.this,
							R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
					break;
				case NetInterface.Net_URL_Error: // URL错误
					Toast.makeText(SelectActivity.this,
							R.string.str_error_net_url, Toast.LENGTH_SHORT)
							.show();
					break;

				case NetInterface.Net_Lock_Edit_Name: // 修改名称
				{
					JSONObject recRoot = (JSONObject) msg.obj;
					int result = JsonGet.getInt(recRoot, "result");
					// A result of zero or below counts as failure, and the server's "error" text
					// is shown.
					if (result <= 0) {
						errStr = JsonGet.getUStr(recRoot, "error");
						Toast.makeText(SelectActivity.this, errStr,
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
				case NetInterface.Net_Lock_QueryPass: { // 门锁的信息
					JSONObject recRoot = (JSONObject) msg.obj;
					int result = JsonGet.getInt(recRoot, "result");
					if (result <= 0) {
						errStr = JsonGet.getUStr(recRoot, "error");
						Toast.makeText(SelectActivity.this, errStr,
								Toast.LENGTH_SHORT).show();
					} else {
						// 数据响应成功
						passphrase = JsonGet.getStr(recRoot, "passphrase");
						// Converts the integer to lowercase hex and pads it to two characters. For
						// example, 10 gives "a", which becomes "0a", and 255 stays "ff". Any
						// result whose length is not 2, such as 256 giving "100", also gets a
						// leading zero.
						sort = Integer.toHexString(JsonGet.getInt(recRoot,
								"sort"));
						if (sort.length() != 2) {
							sort = 0 + sort;
						}
						issort = true;
					}
				}
				break;
			}
		}
	};

	// 获取门锁的信息
	Runnable DownDoorData = new Runnable() {
		@Override
		public void run() {
			// Sends the user's UID as bid and the door id as lid; the reply is handled under
			// Net_Lock_QueryPass.
			Map<String, String> map = new HashMap<String, String>();
			map.put("bid", String.valueOf(SysApp.getMe().getUserInfo().UID));
			map.put("lid", String.valueOf(DoorID)); // 当前的ID
			mNetObj.Common(NetInterface.Net_Lock_QueryPass, map);
		}
	};

}
