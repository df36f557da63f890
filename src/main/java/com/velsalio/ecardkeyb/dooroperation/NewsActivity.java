/*
 * Lists pushed notices for the account. onCreate reads the stored pushing_content and pushing_time
 * from the config, splits the content on commas into temp, and shows the address and time.
 * NewsAdapter then renders one row per element of temp, with a fixed suffix appended to each.
 */
package com.velsalio.ecardkeyb.dooroperation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velsalio.ecardkeyb.R;
import com.velsalio.ecardkeyb.SysApp;

public class NewsActivity extends Activity {

	private TextView mAddrView;
	private TextView emit_time;
	private String[] temp = null;
	private LinearLayout refresh_data;
	private TextView titlestr;
	private ListView listView;
	private NewsAdapter mNewsAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);

		titlestr = (TextView) findViewById(R.id.titlestr);
		titlestr.setText(String.format(getResources().getString(
				R.string.system_info)));

		refresh_data = (LinearLayout) findViewById(R.id.refresh_data);
		refresh_data.setVisibility(View.INVISIBLE);

		mAddrView = (TextView) findViewById(R.id.AddrtextView);

		mAddrView.setText(SysApp.getMe().getUserInfo().Address);

		// If reading or splitting throws, a single empty item takes its place so the later length
		// checks still work.
		try {
			temp = SysApp.getMe().getConfig().getData("pushing_content").split(",");
		} catch (Exception e) {
			temp = new String[] { "" };
		}

		emit_time = (TextView) findViewById(R.id.emit_time);
		emit_time.setText(SysApp.getMe().getConfig().getData("pushing_time"));

		// The adapter is set when there is at least one item that is not empty; no content shows an
		// empty list.
		if (temp.length > 1 || temp.length == 1 && !temp[0].equals("")) {
			listView = (ListView) findViewById(R.id.listView1);
			mNewsAdapter = new NewsAdapter(this);
			listView.setAdapter(mNewsAdapter);
		}
	}

	public void ButtonClick(View v) {
		switch (v.getId()) {
		case R.id.returnview:
			finish();
			break;
		}
	}

	public class NewsAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public NewsAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {

			return NewsActivity.this.temp.length;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Returns null for an index past the end rather than throwing.
		 */
		@Override
		public Object getItem(int index) {
			if (index < NewsActivity.this.temp.length) {
				return NewsActivity.this.temp[index];
			} else {
				return null;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;

			// Recycled rows reuse the TextView cached in their tag, so findViewById runs only when
			// a row is first inflated.
			if (convertView == null) {
				viewHolder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.view_list_news, null);
				viewHolder.category = (TextView) convertView
						.findViewById(R.id.textView1);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// The suffix is eight characters, given as code points and added to every row.
			viewHolder.category.setText(NewsActivity.this.temp[position]
					+ (char) 0x95e8 + (char) 0x9501 + (char) 0x9700
					+ (char) 0x8981 + (char) 0x540c + (char) 0x6b65
					+ (char) 0x6570 + (char) 0x636e);

			return convertView;
		}
	}

	/**
	 * Holds the row's TextView so getView can skip the lookup when a row is reused.
	 */
	public class ViewHolder {
		public TextView category;
	}
}
