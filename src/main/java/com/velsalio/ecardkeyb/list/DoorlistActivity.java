/*
 * Shows the user's doors as a list that loads 15 at a time. getDoorList sends each page request
 * from a background thread through NetInterface, and mHandler gets the reply on the main thread,
 * where it builds or extends mDoorData and redraws DoorAdapter. The offset, count, lastItem and
 * loading fields link the scroll callbacks to the handler. When the footer row is reached, message
 * 2 moves to the next page; a refresh, or a child screen returning RESULT_OK, sets offset back to
 * 0 and adds the footer again.
 */
package com.velsalio.ecardkeyb.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velsalio.ecardkeyb.AddDoorActivity;
import com.velsalio.ecardkeyb.R;
import com.velsalio.ecardkeyb.SysApp;
import com.velsalio.ecardkeyb.VerifyDoorActivity;
import com.velsalio.ecardkeyb.data.DoorObj;
import com.velsalio.ecardkeyb.dooroperation.SelectActivity;
import com.velsalio.ecardkeyb.libs.ComUtils;
import com.velsalio.ecardkeyb.libs.JsonGet;
import com.velsalio.ecardkeyb.libs.NetInterface;
import com.velsalio.ecardkeyb.view.CustomProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoorlistActivity extends Activity implements AbsListView.OnScrollListener{
	
	private DoorAdapter mDoorAdapter;
	private ListView listView;
	/**
	 * DoorAdapter reads this field on every call, so the handler can swap in a new list when it
	 * reloads from offset 0.
	 */
	private List<DoorObj> mDoorData=new ArrayList<DoorObj>();
	
	/**
	 * Removed once a page comes back short, and added again on reload; while it is present, the
	 * scroll check can reach index count.
	 */
	private View moreView;//加载更多页面
	/**
	 * Index of the last visible row; with the footer attached and 15 doors loaded, the footer sits
	 * at index 15.
	 */
	private int lastItem;
	/**
	 * Index of the first door to request; it grows by 15 per page and goes back to 0 for a full
	 * reload.
	 */
	private int offset=0;
	/**
	 * Number of doors after the last reply that had entries; while it is 0, scrolling never loads
	 * more.
	 */
	private int count = 0; 
	// True from a page request until its reply, so the footer starts one request at a time.
	private boolean loading = false;
	
	private TextView titlestr;
	private NetInterface mNetObj;
	private CustomProgressDialog progressDialog = null;
	
	/**
	 * Created on the main thread, so the list and views can be changed here. Codes 20095 to 20098
	 * end the request and show an error toast.
	 */
	Handler mHandler = new Handler() {
		// Scratch fields reused by each message; they hold nothing between calls.
		JSONObject  recRoot;
		JSONArray recData;
		String    errStr;
		DoorObj   door;
		public void handleMessage(Message msg) {
			try{
				// Every message but 2 is a reply or a network error, which ends the request.
				if (msg.what != 2) {
					loading = false;
					if (progressDialog!=null)progressDialog.dismiss();
				}
				switch (msg.what) {
				
				case 2:			
					// Offset changes here, on the main thread, before the request thread reads it;
					// loading stays true until the reply arrives.
					offset = offset+15;
					getDoorList();
					break;
					
				case NetInterface.Net_Lock_GetList:
					recRoot = (JSONObject) msg.obj;
					if (JsonGet.getInt(recRoot,"result")<=0) // 如果操作出错
					{
						// The "error" text from a failed reply is shown as it comes.
						errStr= JsonGet.getUStr(recRoot,"error");
						Toast.makeText(DoorlistActivity.this, errStr,
								Toast.LENGTH_SHORT).show();
						if (progressDialog!=null)progressDialog.dismiss();
					}else 
					{
						recData = recRoot.getJSONArray("infos");
						// A reply for offset 0 starts a fresh list, so a reload replaces the old
						// rows instead of adding to them.
						if (offset==0)
							mDoorData=new ArrayList<DoorObj>();
						// A short page is the last one; for example, 37 doors come back as 15, 15
						// and 7, and the 7 removes the footer. The last row index is then 36
						// against a count of 37, so onScrollStateChanged stops asking for pages.
						if (recData.length()<15)
						listView.removeFooterView(moreView);
						for (int i=0;i<recData.length();i++){
							door = new DoorObj();
							door.ID = JsonGet.getInt((JSONObject)recData.get(i), "lid");
							// Code keeps "first_time" as raw text, while UpTime below formats the
							// same field through ComUtils.
							door.Code = JsonGet.getStr((JSONObject)recData.get(i), "first_time");
							door.Name = JsonGet.getStr((JSONObject)recData.get(i), "lock_name");
							door.Type = JsonGet.getInt((JSONObject)recData.get(i), "type");
							door.SSIDEnd = JsonGet.getStr((JSONObject)recData.get(i), "ssid_suf");
							door.inactive_card = JsonGet.getInt((JSONObject)recData.get(i), "inactive_card");
							door.UpTime = ComUtils.dateToStr(ComUtils.intToDate(JsonGet.getInt((JSONObject)recData.get(i), "first_time")));
							mDoorData.add(door);
						}
						// An empty reply leaves count and the footer as they were.
						if (recData.length()>0){
							moreView.setVisibility(View.GONE);
							count = mDoorAdapter.getCount();
						}
						mDoorAdapter.notifyDataSetChanged();
						if (progressDialog!=null)progressDialog.dismiss();
					}
					break;
					
				case NetInterface.Net_Exception_Error:
					Toast.makeText(DoorlistActivity.this, R.string.str_error_network,
							Toast.LENGTH_SHORT).show();
					break;
				case NetInterface.Net_IO_Error:
					Toast.makeText(DoorlistActivity.this, R.string.str_error_net_io,
							Toast.LENGTH_SHORT).show();
					break;
				case NetInterface.Net_URL_Error:
					Toast.makeText(DoorlistActivity.this, R.string.str_error_net_url,
							Toast.LENGTH_SHORT).show();	
					break;
				case NetInterface.Net_Submit_Data_Error:
					Toast.makeText(DoorlistActivity.this, R.string.str_error_net_submit,
							Toast.LENGTH_SHORT).show();	
					break;
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
				Toast.makeText(DoorlistActivity.this,R.string.str_error_data_format, Toast.LENGTH_SHORT).show();
			} catch (JSONException e) {
				e.printStackTrace();
				// Bad data also removes the footer, so scrolling does not keep asking for the same
				// page.
				listView.removeFooterView(moreView);
				Toast.makeText(DoorlistActivity.this,R.string.str_error_data_format, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_door_list);
		 // NetInterface gets mHandler, and its result codes are the ones handled there.
		 mNetObj = new NetInterface(mHandler);
		 titlestr = (TextView)findViewById(R.id.titlestr);
		 titlestr.setText(String.format(getResources().getString(R.string.access_control)));
		 listView = (ListView)findViewById(R.id.listView1);
		 moreView = getLayoutInflater().inflate(R.layout.view_load, null);
		 mDoorAdapter = new DoorAdapter(this);
		 // The footer is added before setAdapter, as older Android versions require.
		 listView.addFooterView(moreView); 
		 listView.setAdapter(mDoorAdapter);		
		 listView.setOnScrollListener(this);
         getDoorList();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only resultCode is checked, so any child screen that returns RESULT_OK reloads the list
		// from the start.
		switch (resultCode) {
		case Activity.RESULT_OK:
			offset = 0;
			// Puts back a footer that a short last page removed, so paging works again after the
			// reload.
			if(listView.getFooterViewsCount() == 0) listView.addFooterView(moreView);
			getDoorList();
		default:
			break;
		}
	}
	
	/**
	 * The request sends the user's UID as "bid" and reads offset when the thread runs; its limit
	 * of 15 must match the 15 used for paging in mHandler.
	 */
	private void getDoorList(){
		new Thread(new Runnable() {
			@Override
			public void run(){
				Map<String,String> datas=new HashMap<String,String>();
				datas.put("bid", String.valueOf(SysApp.getMe().getUserInfo().UID));
				datas.put("type", "0");
				datas.put("offset", offset+"");
				datas.put("limit", "15");
				mNetObj.Common(NetInterface.Net_Lock_GetList,datas);
			}
		}).start();
	}
	/*点击事件函数*/
	public void ButtonClick(View v) {
		switch (v.getId()){
			case R.id.returnview:
				finish();
				break;
			case R.id.add_card_entrance:
				// Opened for a result, so adding a door reloads the list.
				Intent resultIntent=new Intent(this,AddDoorActivity.class);
				startActivityForResult(resultIntent, 1001);
				break;
			case R.id.refresh_data:
				// Every reply or network error dismisses this dialog.
				progressDialog=CustomProgressDialog.createDialog(this);
				progressDialog.setMessage(getResources().getString(R.string.lable_tabtitle_refresh));
				progressDialog.show();
				offset = 0;
				if(listView.getFooterViewsCount() == 0) listView.addFooterView(moreView);
				getDoorList();
				break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// 计算最后可见条目的索引  
		lastItem = firstVisibleItem + visibleItemCount - 1 ;  
		Log.i("lastItem",lastItem+"");
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		 // 滚动到底部，加载数据  
        if (!loading&&count!=0&&lastItem == count && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {  
        	Log.i("dsa","拉到最底部");
        	loading = true;
        	// The footer shows while loading; a reply with entries hides it again.
        	moreView.setVisibility(View.VISIBLE);
        	// Going through the handler moves the offset change onto the main thread.
        	mHandler.sendEmptyMessage(2);     	
        }
	}
	
	public class DoorAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public DoorAdapter(Context context){  
            this.mInflater = LayoutInflater.from(context);  
        }

		public int getCount(){
			return mDoorData.size();	
		}

		@Override
		public long getItemId(int pos) {
			return 0;
		}
		
		@Override
		public Object getItem(int pos) {
			if(pos<mDoorData.size()){
				return mDoorData.get(pos);
			}
			return null;
		}

		@Override
		public View getView(final int position,View convertView, ViewGroup parent) {
			final ListItemHolder holder;
			// Each row's views are found once and kept in a ListItemHolder tagged on the row, so
			// recycled rows skip findViewById.
			if (convertView == null) {
				holder = new ListItemHolder();
				convertView = mInflater.inflate(R.layout.view_doorlist_item, null);
				holder.text1 = (TextView)convertView.findViewById(R.id.textView1);
				holder.text2 = (TextView)convertView.findViewById(R.id.textView2);
				holder.hintview = convertView.findViewById(R.id.hintview);
				convertView.setTag(holder);  
			} else {
				holder = (ListItemHolder) convertView.getTag();
			}
			
			// The listener is set again on every bind, so a recycled row opens the door at its
			// current position.
			holder.text1.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent =new Intent(DoorlistActivity.this,VerifyDoorActivity.class);
					intent.putExtra("source", "changed");
					intent.putExtra("passphrase", "");
					intent.putExtra("ID", mDoorData.get(position).ID);
					intent.putExtra("Name", mDoorData.get(position).Name);
		    		intent.putExtra("SSIDEnd", mDoorData.get(position).SSIDEnd);
					startActivity(intent);
				}
			});
			
			// A row outside the data keeps whatever a recycled view last showed.
			if(mDoorData.size()>position){
				String state_explain;
				// Type 6 gets one label; every other type gets the other.
				if(mDoorData.get(position).Type==6)
					state_explain=getResources().getString(R.string.lable_title_doorexplain);
				else
					state_explain=getResources().getString(R.string.lable_gate_doorexplain);
				holder.text2.setText(mDoorData.get(position).Name+state_explain);
				holder.hintview.setVisibility(mDoorData.get(position).inactive_card!=0 ? View.VISIBLE : View.GONE);
				convertView.setOnClickListener(new View.OnClickListener(){ 
					@Override
					public void onClick(View v) {
						if(mDoorData.size()>position){
							// The unread mark is cleared before leaving, so the hint is gone when
							// the list redraws; request code 1001 means a RESULT_OK reloads the
							// list.
							mDoorData.get(position).inactive_card=0;
							mDoorAdapter.notifyDataSetChanged();
							Intent i = new Intent(DoorlistActivity.this,SelectActivity.class);
							i.putExtra("ID",mDoorData.get(position).ID);
							i.putExtra("Name", mDoorData.get(position).Name);
							i.putExtra("SSIDEnd", mDoorData.get(position).SSIDEnd);
							i.putExtra("Code",mDoorData.get(position).Code);
							i.putExtra("Type",mDoorData.get(position).Type);
							i.putExtra("UpTime",mDoorData.get(position).UpTime);
							startActivityForResult(i,1001);
						}
					}
				});
			}
			return convertView;
		}
	}
	
	/**
	 * The views of one list row; text3 is not filled by getView.
	 */
	public final class ListItemHolder {
		public TextView text1;
		public TextView text2;
		public TextView text3;
		public View hintview;
	}
}
