/*
 * Shows the email bound to the current account, or a form to bind a new one. The submit button
 * queues SubmitEmail, which sends the UID and the typed address through NetInterface with the
 * Email_Binding code. Replies and network errors come back as messages to mHandler. On success the
 * handler stores the address in the shared UserInfo and swaps the form for the bound view.
 */
package com.velsalio.ecardkeyb.dooroperation;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velsalio.ecardkeyb.R;
import com.velsalio.ecardkeyb.SysApp;
import com.velsalio.ecardkeyb.libs.JsonGet;
import com.velsalio.ecardkeyb.libs.NetInterface;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EmailActivity extends Activity {

	private EditText emailstr;
	private Button Submitbutton;
	private TextView emailing;

	private RelativeLayout deleteemail;

	private LinearLayout refresh_data;
	private TextView titlestr;

	private NetInterface mNetObj;

	// 主线程中发送的消息处理
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each NetInterface error code maps to its own toast; unknown codes are ignored.
			switch (msg.what) {
			case NetInterface.Email_Binding:
				// 绑定邮箱返回后的处理
				JSONObject recRoot = (JSONObject) msg.obj;
				int result = JsonGet.getInt(recRoot, "result");
				// A positive result counts as success. Any other result shows the server's "error"
				// text and leaves the form open.
				if (result > 0) {
					Toast.makeText(EmailActivity.this, R.string.delivery_successful,
							Toast.LENGTH_SHORT).show();
					// Reads the field again when the reply arrives, so any text edited after
					// submitting is what gets saved.
					SysApp.getMe().getUserInfo().Email = emailstr.getText().toString();
					emailing.setText(emailstr.getText().toString());
					deleteemail.setVisibility(View.VISIBLE);
					emailstr.setVisibility(View.GONE);
					Submitbutton.setVisibility(View.GONE);
				} else {
					String errStr = JsonGet.getUStr(recRoot, "error");
					Toast.makeText(EmailActivity.this, errStr,
							Toast.LENGTH_SHORT).show();
					// Returning here only skips the break; the form stays visible for another try.
					return;
				}
				break;

			case NetInterface.Net_URL_Error:
				Toast.makeText(EmailActivity.this, R.string.str_error_net_url,
						Toast.LENGTH_SHORT).show();
				break;

			case NetInterface.Net_IO_Error:
				Toast.makeText(EmailActivity.this, R.string.str_error_net_io,
						Toast.LENGTH_SHORT).show();
				break;

			case NetInterface.Net_Submit_Data_Error:
				Toast.makeText(EmailActivity.this, R.string.str_error_net_submit,
						Toast.LENGTH_SHORT).show();
				break;

			case NetInterface.Net_Exception_Error:
				Toast.makeText(EmailActivity.this, R.string.str_error_network,
						Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Posted to mHandler, so it runs on the main thread. bid is the UID as decimal text, so 42
	 * becomes "42".
	 */
	Runnable SubmitEmail = new Runnable() {
		@Override
		public void run() {
			String emailname = emailstr.getText().toString();
			Map<String, String> datas = new HashMap<String, String>();
			datas.put("bid",
					String.valueOf(SysApp.getMe().getUserInfo().UID));
			datas.put("email", emailname);
			mNetObj.Common(NetInterface.Email_Binding, datas);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_email);

		// Passing mHandler ties the replies to the switch above.
		mNetObj = new NetInterface(mHandler);

		deleteemail = (RelativeLayout) findViewById(R.id.deleteemail);
		Submitbutton = (Button) findViewById(R.id.Submitbutton);

		titlestr = (TextView) findViewById(R.id.titlestr);
		titlestr.setText(String.format(getResources().getString(
				R.string.binding_email)));

		refresh_data = (LinearLayout) findViewById(R.id.refresh_data);
		refresh_data.setVisibility(View.INVISIBLE);

		emailstr = (EditText) findViewById(R.id.emailstr);
		emailing = (TextView) findViewById(R.id.emailing);

		String email = SysApp.getMe().getUserInfo().Email;
		emailing.setText(email);

		// Two states share one layout. An empty Email shows the input and submit button; any other
		// value shows the bound address with its change option.
		if (email.equals("")) {
			deleteemail.setVisibility(View.GONE);
		} else {
			emailstr.setVisibility(View.GONE);
			Submitbutton.setVisibility(View.GONE);
		}

	}

	public void ButtonClick(View v) {
		switch (v.getId()) {
		// 返回首页
		case R.id.returnview:
			finish();
			break;
		// 绑定邮箱
		case R.id.Submitbutton:
			mHandler.post(SubmitEmail);
			break;
		// 更改邮箱
		case R.id.deleteemailaction:
			// Change returns to the input state but leaves the stored Email as it is until a new
			// bind succeeds.
			deleteemail.setVisibility(View.GONE);
			emailstr.setVisibility(View.VISIBLE);
			Submitbutton.setVisibility(View.VISIBLE);
			break;
		}
	}
}
