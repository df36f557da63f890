/*
 * Feeds a list of DoorObj entries to a list view, one row per entry, showing only each entry's
 * Name in the row's text view. The adapter keeps the caller's list itself, so the count and the
 * rows follow that list each time the view asks again.
 */
package com.velsalio.ecardkeyb;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velsalio.ecardkeyb.data.DoorObj;

import java.util.List;

/**
 * 选择门禁的下拉列表，每行显示门禁名称
 */
public class AddCardAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<DoorObj> mData;

	public AddCardAdapter(Context context, List<DoorObj> data) {
		mInflater = LayoutInflater.from(context);
		mData = data;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is, and only its text is replaced.
		if (convertView == null)
			convertView = mInflater.inflate(R.layout.view_addcard_list_item, null);
		((TextView) convertView.findViewById(R.id.category)).setText(mData.get(position).Name);
		return convertView;
	}
}
