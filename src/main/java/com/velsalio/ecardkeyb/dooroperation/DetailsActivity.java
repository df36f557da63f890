/*
 * Account screen that shows the logged-in account name and has buttons to open the news and email
 * screens or to log out. It reads the shared UserInfo from SysApp. Logging out clears parts of
 * UserInfo and the stored config before handing over to LoginActivity.
 */
package com.velsalio.ecardkeyb.dooroperation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsalio.ecardkeyb.LoginActivity;
import com.velsalio.ecardkeyb.R;
import com.velsalio.ecardkeyb.SysApp;

public class DetailsActivity extends Activity {

	private TextView accountstr;
	private LinearLayout refresh_data;
	private TextView titlestr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details);

		titlestr = (TextView) findViewById(R.id.titlestr);
		titlestr.setText(String.format(getResources().getString(
				R.string.binding_email)));

		refresh_data = (LinearLayout) findViewById(R.id.refresh_data);
		refresh_data.setVisibility(View.INVISIBLE);
		
		accountstr = (TextView)findViewById(R.id.accountstr);
		// account_show is a format string whose placeholder receives the Account field.
		String accountstr_show = String.format(getResources().getString(R.string.account_show),
				SysApp.getMe().getUserInfo().Account);
		accountstr.setText(accountstr_show);
	}

	public void ButtonClick(View v) {
		switch (v.getId()) {
		case R.id.returnview:
			finish();
			break;
		case R.id.news_show:
			startActivity(new Intent(this, NewsActivity.class));
			break;
		case R.id.binding_email:
			startActivity(new Intent(this, EmailActivity.class));
			break;
		case R.id.log_out:
			// UID and Account are reset in memory before emptydata clears the saved config. This
			// screen then finishes so that Back does not return to it.
			SysApp.getMe().getUserInfo().UID  = 0;
			SysApp.getMe().getUserInfo().Account = "";
			SysApp.getMe().getConfig().emptydata();
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			break;
		}
	}
}
