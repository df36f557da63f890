/*
 * Lists the user's IC cards or phone keys, chosen by the "card" extra, in pages of 20. getCardList
 * requests a page on a worker thread through NetInterface; mHandler parses the reply into
 * mCardData, and CardAdapter renders it above a loading footer. When the footer becomes the last
 * visible row and scrolling stops, message 2 advances offset and requests the next page. An offset
 * of 0 starts a fresh list, which the refresh button and the return from AlterActivity both use.
 * Tapping a row opens AlterActivity for that card or key.
 */
package com.velsalio.ecardkeyb.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velsalio.ecardkeyb.R;
import com.velsalio.ecardkeyb.SysApp;
import com.velsalio.ecardkeyb.data.CardObj;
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

public class CardlistActivity extends Activity implements AbsListView.OnScrollListener {

	private TextView mAddrView;
	private EditText  PhoneeditText;
	private TextView  titlestr;	
	private String card="";
	/**
	 * The rows the adapter reads directly. It is replaced when offset is 0 and appended to
	 * otherwise.
	 */
	private List<CardObj> mCardData	=	new ArrayList<CardObj>();
	private CardAdapter mCardAdapter;
	private NetInterface mNetObj;
	/**
	 * Loading footer that marks where more rows may follow. It is removed after a short page and
	 * added back on refresh.
	 */
	private View moreView;
	/**
	 * Adapter position of the last visible row, including the footer.
	 */
	private int lastItem;
	/**
	 * Index of the first row of the next request; it advances by 20 for each page.
	 */
	private int offset = 0;
	/**
	 * Row count after the latest non-empty page, which is also the footer's position.
	 */
	private int count=0;
	// True from a page request until its reply, so the footer starts one request at a time.
	private boolean loading = true;
	private ListView listView;
	private CustomProgressDialog progressDialog =	null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card_list);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN); 
		mNetObj	=	new NetInterface(mHandler);  
		moreView	=	getLayoutInflater().inflate(R.layout.view_load, null);
		titlestr =(TextView)findViewById(R.id.titlestr);
		mAddrView= (TextView) findViewById(R.id.AddrtextView);
		mAddrView.setText(SysApp.getMe().getUserInfo().Address);
		listView=(ListView) findViewById(R.id.listView1);
		PhoneeditText=(EditText)findViewById(R.id.PhoneeditText);
		mCardAdapter	= 	new CardAdapter(this);
		// The footer is added before setAdapter, as older Android versions require.
		listView.addFooterView(moreView);
		listView.setAdapter(mCardAdapter);
		listView.setOnScrollListener(this);
		card=getIntent().getStringExtra("card");
		if(card.equals("ic"))
		{
			titlestr.setText(this.getResources().getString(R.string.ICcard_list));
			PhoneeditText.setHint(this.getResources().getString(R.string.str_search_input02));
		}else{
			titlestr.setText(this.getResources().getString(R.string.cellphonecard_list));
		}
		getCardList();
	}
	/**
	 * Sends bid, offset and a limit of 20 from a new thread. Both kinds use the same request, and
	 * the handler filters the rows by kind.
	 */
	private void getCardList() {
		new Thread(
			new Runnable() {
				@Override
				public void run() {
					Map<String, String> datas=new HashMap<String, String>();
					datas.put("bid", String.valueOf(SysApp.getMe().getUserInfo().UID));
					datas.put("offset", String.valueOf(offset));
					datas.put("limit", "20");
					mNetObj.Common(NetInterface.Net_Client_PhoneCardList, datas);	
				}
			}
		).start();
	}
	public void ButtonClick(View v) {
		switch(v.getId()){  
		case R.id.VerCodebutton:
			Toast.makeText(this, R.string.coming_soon, Toast.LENGTH_SHORT).show();
			break;
		case R.id.returnview:
			finish();
			break;
		case R.id.refresh_data:	
			progressDialog =	CustomProgressDialog.createDialog(this);
			progressDialog.setMessage(this.getResources().getString(R.string.lable_tabtitle_refresh));
			progressDialog.show();
			// Refresh restarts from the first page and re-adds the footer if a short page removed
			// it.
			offset=0;
			if(listView.getFooterViewsCount() == 0) listView.addFooterView(moreView);
			getCardList();
			break;
		}
	}

	Handler mHandler	= 	new Handler() {
		@Override
		public void handleMessage(Message msg) {
            try {
        		String errStr;
				// Every message but 2 is a reply or a network error, which ends the request.
				if(msg.what != 2) {
					loading = false;
					if(progressDialog != null) progressDialog.dismiss();
				}
				switch(msg.what) {
				case NetInterface.Net_URL_Error:
					Toast.makeText(CardlistActivity.this, R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
					break;
				case NetInterface.Net_Submit_Data_Error:
					Toast.makeText(CardlistActivity.this, R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
					break;
				case NetInterface.Net_IO_Error:
					Toast.makeText(CardlistActivity.this, R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
					break;
				case NetInterface.Net_Client_PhoneCardList:
					JSONObject recRoot = (JSONObject)msg.obj;		
					// A result of 0 or below counts as a failure here.
					if(JsonGet.getInt(recRoot, "result") <= 0) {
						errStr = JsonGet.getUStr(recRoot, "error");
						Toast.makeText(CardlistActivity.this, errStr, Toast.LENGTH_SHORT).show();
						if(progressDialog != null) progressDialog.dismiss();
					} else {
						JSONArray recData = recRoot.getJSONArray("infos");
						// A page with fewer than 20 rows is the last one, so the footer goes and
						// paging stops.
						if(recData.length() < 20) listView.removeFooterView(moreView);
						// Replacing the list instead of appending keeps a reload from duplicating
						// rows.
						if(offset == 0) mCardData = new ArrayList<CardObj>();
						for(int ii = 0;ii < recData.length();ii++) {
							// Replies mix both kinds: IC mode keeps only rows without key_id, and
							// phone mode keeps only rows with one. A full page of 20 can therefore
							// add fewer items.
							if(card.equals("ic"))
							{
								 
								CardObj rCard = new CardObj();
								if(((JSONObject) recData.get(ii)).isNull("key_id")){
									rCard.ID = JsonGet.getInt(((JSONObject) recData.get(ii)), "card_id");
									rCard.Code = JsonGet.getStr(((JSONObject) recData.get(ii)), "card_number");
									// card_number arrives as a decimal string and is stored as
									// hex, for example "305419896" becomes "12345678". A row with
									// non-numeric text is reported and skipped.
									try {
										long Code=Long.parseLong(rCard.Code);
										rCard.Code=Long.toHexString(Code);
									} catch(NumberFormatException e) {
										Toast.makeText(CardlistActivity.this, R.string.str_error_data_format, Toast.LENGTH_SHORT).show();
										continue;
									}
									// Type 2 makes the adapter show the hex code with the RFID
									// icon.
									rCard.Type = 2;
									rCard.DoorID = JsonGet.getInt(((JSONObject) recData.get(ii)), "lid");
									rCard.DoorName = JsonGet.getUStr(((JSONObject) recData.get(ii)), "b_remark");//remark
									rCard.Name = JsonGet.getUStr(((JSONObject) recData.get(ii)), "lock_name");//lockname
									rCard.Phone = JsonGet.getStr(((JSONObject) recData.get(ii)), "phone");
									mCardData.add(rCard);
								}
							}else{
								CardObj rCard = new CardObj();
								if(!((JSONObject) recData.get(ii)).isNull("key_id")){
								rCard.ID = JsonGet.getInt(((JSONObject) recData.get(ii)), "key_id");
								// Type 1 makes the adapter show the phone number with the phone
								// icon.
								rCard.Type = 1;
								rCard.DoorID = JsonGet.getInt(((JSONObject) recData.get(ii)), "lid");
								rCard.DoorName = JsonGet.getUStr(((JSONObject) recData.get(ii)), "b_remark");//remark								
								rCard.Name = JsonGet.getUStr(((JSONObject) recData.get(ii)), "lock_name");//lockname
								rCard.Phone = JsonGet.getStr(((JSONObject) recData.get(ii)), "phone");
								mCardData.add(rCard);
								}
							}
						}
						// count moves only after a non-empty page, so the next trigger lines up
						// with the footer's new position.
						if(recData.length()>0){
							moreView.setVisibility(View.GONE);
							count 		= 	mCardAdapter.getCount();
						}
						mCardAdapter.notifyDataSetChanged();
						if(progressDialog != null) progressDialog.dismiss();
					}					
					break;
				// Posted by onScrollStateChanged; loading stays true until the page reply arrives.
				case 2:
					offset+=20;
					getCardList();
					break;
				}
            } catch(NumberFormatException e) {
                e.printStackTrace();
                Toast.makeText(CardlistActivity.this, R.string.str_error_data_format, Toast.LENGTH_SHORT).show();
            } catch(JSONException e) {
                e.printStackTrace();
				// On a malformed reply the footer is removed as well, so scrolling stops asking
				// for pages.
				listView.removeFooterView(moreView);
				Toast.makeText(CardlistActivity.this, R.string.str_error_data_format, Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Reloads from the first page on RESULT_OK or RESULT_CANCELED, and ignores other codes and the
     * request code. AlterActivity never sets a result, so returning from it gives RESULT_CANCELED
     * and the list refreshes after an edit or delete.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode != RESULT_CANCELED) {
			if(resultCode != RESULT_OK) return;
		}
		offset=0;
		if(listView.getFooterViewsCount() == 0) listView.addFooterView(moreView);
		getCardList();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// For example, first row 15 with 6 rows visible gives 20.
		lastItem	=	firstVisibleItem+visibleItemCount-1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// loading keeps paging from starting before the first page, or the last requested one, has
		// arrived. A full page of the other kind leaves count at 0 with the footer at position 0.
		if(!loading && lastItem==count && scrollState== AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			loading = true;
			moreView.setVisibility(View.VISIBLE);
			mHandler.sendEmptyMessage(2);	
		}
	}

	/**
	 * Binds mCardData rows; the footer is not counted in getCount.
	 */
	public class CardAdapter extends BaseAdapter {
		public CardAdapter(Context context){
			mInflater	= 	LayoutInflater.from(context);		
		}
		private LayoutInflater mInflater;
		@Override
		public int getCount() {
			return mCardData.size();
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public Object getItem(int index) {
			// Returns null for a position past the data, such as the footer's.
			return index<mCardData.size() ? mCardData.get(index) : null;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ListItemHolder listViewItemHolder;
			// A new row caches its TextViews in a tag, and recycled rows reuse them.
			if(convertView == null){
				listViewItemHolder	=	new ListItemHolder();
				convertView = mInflater.inflate(R.layout.view_cardlist_item, null);	
				listViewItemHolder.text2=(TextView)convertView.findViewById(R.id.textView2);
				listViewItemHolder.text3=(TextView)convertView.findViewById(R.id.textView3);
				listViewItemHolder.text4=(TextView)convertView.findViewById(R.id.textView4);							
				convertView.setTag(listViewItemHolder);
			} else {
				listViewItemHolder = (ListItemHolder) convertView.getTag();
			}
			listViewItemHolder.text2.setText(mCardData.get(position).Name);
			listViewItemHolder.text3.setText(mCardData.get(position).DoorName);
			Drawable drawable =null;
			if(mCardData.get(position).Type==0){
			 listViewItemHolder.text4.setText(mCardData.get(position).Phone);
			}else if(mCardData.get(position).Type==1){	
				/* 1手机钥匙 */
				listViewItemHolder.text4.setText(mCardData.get(position).Phone);
				drawable =CardlistActivity.this.getResources().getDrawable(R.drawable.phone_card);
				// The icon is scaled to a square matching the text size.
				drawable.setBounds( 0, 0, (int)listViewItemHolder.text4.getTextSize(), (int)listViewItemHolder.text4.getTextSize());
			}else{
				/* 2/非接触式IC卡 */
				listViewItemHolder.text4.setText(mCardData.get(position).Code.toUpperCase());
				drawable =CardlistActivity.this.getResources().getDrawable(R.drawable.rfid_card);
				drawable.setBounds( 0, 0, (int)listViewItemHolder.text4.getTextSize(), (int)listViewItemHolder.text4.getTextSize());
			}
			listViewItemHolder.text4.setCompoundDrawables(drawable, null, null, null);
			// The listener is set on every bind so a recycled row opens the card at its current
			// position.
			convertView.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) {
					Intent i = new Intent(CardlistActivity.this,AlterActivity.class);	
					 i.putExtra("room_number",mCardData.get(position).DoorName);
					i.putExtra("lock_name",mCardData.get(position).Name);	
					i.putExtra("card", card);
					if(card.equals("ic"))
					{
						// ID holds card_id for IC rows and key_id for phone rows, and
						// AlterActivity sends it under the matching field.
						i.putExtra("card_id",String.valueOf(mCardData.get(position).ID));
						i.putExtra("card_number",mCardData.get(position).Code);
						}else{
						i.putExtra("card_id",String.valueOf(mCardData.get(position).ID));
						
						// Phone keys pass the phone number as card_number for display.
						i.putExtra("card_number",mCardData.get(position).Phone);
					}
					// Returning from this request reloads the list through onActivityResult.
					startActivityForResult(i, 1002);
				 }
			 });
			return convertView;
		}
	}
	public final class ListItemHolder{
		public TextView text2;
		public TextView text3;
		public TextView text4;
		public ImageView opbnt;
	}	
}
