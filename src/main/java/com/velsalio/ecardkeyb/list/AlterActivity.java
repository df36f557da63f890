/*
 * Shows one IC card or phone key passed in the launching Intent and lets the user change its room
 * remark or delete it on the server. onCreate fills the labels from the Intent extras, and
 * ButtonClick, bound by view id, opens either a delete confirmation or a popup remark editor. Both
 * send a request through NetInterface, and the replies come back as messages to mHandler. The
 * "card" extra chooses IC or phone handling throughout: labels, request codes and whether the id
 * goes out as card_id or key_id. A successful delete lowers the matching count in SysApp's user
 * info and closes the screen.
 */
package com.velsalio.ecardkeyb.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.velsalio.ecardkeyb.R;
import com.velsalio.ecardkeyb.SysApp;
import com.velsalio.ecardkeyb.libs.JsonGet;
import com.velsalio.ecardkeyb.libs.NetInterface;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AlterActivity extends Activity {

	private TextView  titlestr;	
	private TextView delete_card;	
	
	private TextView  card_property;   //卡片属性
	private TextView  room_number;	
	private TextView  door_name;	
	private TextView  card_number;	
	/**
	 * Server id of the card or key. It is sent as card_id for an IC card and as key_id for a phone
	 * key.
	 */
	private String card_id="";
	private EditText emailstr;
	/**
	 * The value "ic" selects IC card handling; any other value is treated as a phone key.
	 */
	private String card="";
	private LinearLayout refresh_data ;

	
	/**
	 * Held in a field so that the submit handler and the dismiss listener can both close the
	 * editor popup.
	 */
	private PopupWindow  menuPop;	 
	/**
	 * Built with mHandler, so every reply and network error for this screen is delivered to
	 * handleMessage.
	 */
	private NetInterface mNetObj;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alter);
		
		mNetObj	=	new NetInterface(mHandler);  
		titlestr =(TextView)findViewById(R.id.titlestr);
		delete_card =(TextView)findViewById(R.id.delete_card_alter);
		refresh_data=(LinearLayout)findViewById(R.id.refresh_data);
		refresh_data.setVisibility(View.INVISIBLE);
		card_property=(TextView)findViewById(R.id.card_property);
		
		room_number=(TextView)findViewById(R.id.room_number);
		door_name=(TextView)findViewById(R.id.door_name);
		card_number=(TextView)findViewById(R.id.card_number);
		
		Intent intent=getIntent();
		card_id=intent.getStringExtra("card_id");
		card=intent.getStringExtra("card");
		// IC cards also relabel the property row, while phone keys relabel the delete button
		// instead.
		if(card.equals("ic"))
		{
			card_property.setText(this.getResources().getString(R.string.lable_title_iccard));
			titlestr.setText(this.getResources().getString(R.string.iccard_data_alter));
		}else{
			titlestr.setText(this.getResources().getString(R.string.phonecard_data_alter));
			delete_card.setText(this.getResources().getString(R.string.delete_phone));
		}
		
		room_number.setText(intent.getStringExtra("room_number"));
		door_name.setText(intent.getStringExtra("lock_name"));
		// Uppercased so that a hex IC code such as "12345678ab" from the list is shown as
		// "12345678AB".
		card_number.setText(intent.getStringExtra("card_number").toUpperCase());
		
	}
	/**
	 * 设置添加屏幕的背景透明度
	 * 
	 * @param bgAlpha
	 */
	public void backgroundAlpha(float bgAlpha) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha; // 0.0-1.0
		getWindow().setAttributes(lp);
	}
	/**
	 * Dispatches clicks by view id: return, delete and room remark edit.
	 */
	public void ButtonClick(View v) {
		switch(v.getId()){ 
		case R.id.returnview:
			finish();
			break;
		case R.id.delete_card_alter:
			new AlertDialog.Builder(this)   
			.setTitle(this.getResources().getString(R.string.reminder_str))
			.setMessage(this.getResources().getString(R.string.delete_cardstr))    
			.setPositiveButton(this.getResources().getString(R.string.bnt_addcard_confirm),new DialogInterface.OnClickListener() { 
				// The bid is the logged-in user's UID. IC cards go to Net_Delete_Card with
				// card_id, and phone keys go to Net_Delete_Key with key_id; mHandler handles the
				// outcome.
				public void onClick(DialogInterface dialog, int whichButton) {	
					Map<String, String> datas=new HashMap<String, String>();
					datas.put("bid", String.valueOf(SysApp.getMe().getUserInfo().UID));
					datas.put("card_id", String.valueOf(card_id));
					if(card.equals("ic"))
					{
						datas.put("card_id", String.valueOf(card_id));
						 mNetObj.Common(NetInterface.Net_Delete_Card, datas);
					}else{
						datas.put("key_id", String.valueOf(card_id));
						mNetObj.Common(NetInterface.Net_Delete_Key, datas);
					}
					dialog.dismiss();
				}   
		  	})	
			.setNegativeButton(this.getResources().getString(R.string.bnt_cancel),	new DialogInterface.OnClickListener() {   
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}   
			})
			.show();
			break;
		// Opens a popup editor prefilled with the current remark, placed under the clicked row.
		case R.id.card_alter_room:
			backgroundAlpha(0.5f);	
			View view = LayoutInflater.from(this).inflate(R.layout.view_alter, null);
			final EditText namestr   = (EditText)view.findViewById(R.id.namestr);
			namestr.setText(room_number.getText().toString());
			namestr.requestFocus();
			 Button Submitbutton= (Button) view.findViewById(R.id.Submitbutton);  
			 Submitbutton.setOnClickListener(new View.OnClickListener() {	  
					 public void onClick(View view) {
						 // The label changes before the server answers. A failed reply only shows
						 // a toast, and the label keeps the new text.
						 room_number.setText(namestr.getText().toString());
						 Map<String, String> datas=new HashMap<String, String>();
							datas.put("bid", String.valueOf(SysApp.getMe().getUserInfo().UID));
							datas.put("b_remark", namestr.getText().toString());
							if(card.equals("ic"))
							{
								datas.put("card_id", String.valueOf(card_id));
								 mNetObj.Common(NetInterface.Net_Client_AlterCard, datas);
							}else{
								datas.put("key_id", String.valueOf(card_id));
								mNetObj.Common(NetInterface.Net_Client_AlterPhone, datas);
							}
							menuPop.dismiss();
					 }
			 });
			int popW=(int) AlterActivity.this.getResources().getDimension(R.dimen.alter_frame_width);
			// The height of -2 is WRAP_CONTENT. Focusability is switched on before showing so the
			// EditText can take keyboard input.
			menuPop = new PopupWindow(view, popW, -2,false); 
			ColorDrawable dw = new ColorDrawable(0xff333333);
			// 设置弹出窗体的背景
			menuPop.setBackgroundDrawable(dw);
			// A touch outside closes the popup, which fires the dismiss listener and restores the
			// window alpha.
			menuPop.setOutsideTouchable(true);
			menuPop.update();
			menuPop.setFocusable(true);
			// 设置弹出窗体显示的位置，参照AnchorView
			int[] location = new int[2];
			v.getLocationOnScreen(location);
			int nX=(int) AlterActivity.this.getResources().getDimension(R.dimen.menu_top_padd);
			// Places the popup's top just below the clicked view plus padding; for example, a view
			// at y 300 with height 60 and padding 20 gives 380.
			int nY =location[1]+v.getHeight()+nX;
			WindowManager wm = AlterActivity.this.getWindowManager();
		    int width = wm.getDefaultDisplay().getWidth();
			menuPop.setOnDismissListener(new PopupWindow.OnDismissListener() {
		    	   @Override
			        public void onDismiss() {
			        // 设置透明度随着popupwindow消失而恢复
			        	backgroundAlpha(1f);
			            menuPop.dismiss();
			        }
		    	});	
			// With RIGHT gravity the x offset is measured from the right edge, so (width-popW)/2
			// centres it; for width 1080 and popW 800 it is 140 on each side.
			menuPop.showAtLocation(v,Gravity.TOP|Gravity.RIGHT,(width-popW)/2, nY);
		 	break;
		}
	}
	/**
	 * Network errors show a toast. Edit replies only report a negative result. A successful delete
	 * decrements the card count and finishes.
	 */
	Handler mHandler=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String errStr;
			switch(msg.what) {
			case NetInterface.Net_URL_Error:
				Toast.makeText(AlterActivity.this, R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
				break;
			case NetInterface.Net_Submit_Data_Error:
				Toast.makeText(AlterActivity.this, R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
				break;
			case NetInterface.Net_IO_Error:
				Toast.makeText(AlterActivity.this, R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
				break;
			case NetInterface.Net_Exception_Error:
				Toast.makeText(AlterActivity.this, R.string.str_error_network, Toast.LENGTH_SHORT).show();
				break;
			case NetInterface.Net_Client_AlterPhone:					
				JSONObject alterPhoneRoot = (JSONObject)msg.obj;
				if(JsonGet.getInt(alterPhoneRoot, "result") < 0) {
					errStr = JsonGet.getUStr(alterPhoneRoot, "error");
					Toast.makeText(AlterActivity.this, errStr, Toast.LENGTH_SHORT).show();
				}
				break;
			case NetInterface.Net_Client_AlterCard:					
				JSONObject alterCardRoot = (JSONObject)msg.obj;
				if(JsonGet.getInt(alterCardRoot, "result") < 0) {
					errStr = JsonGet.getUStr(alterCardRoot, "error");
					Toast.makeText(AlterActivity.this, errStr, Toast.LENGTH_SHORT).show();
				}
				break;
			case NetInterface.Net_Delete_Key:					
				JSONObject deleteKeyRoot = (JSONObject)msg.obj;					
				if(JsonGet.getInt(deleteKeyRoot, "result") < 0) {
					errStr = JsonGet.getUStr(deleteKeyRoot, "error");
					Toast.makeText(AlterActivity.this, errStr, Toast.LENGTH_SHORT).show();
				} else {
					// The guard keeps the count from going below zero.
					if(SysApp.getMe().getUserInfo().PhoneCardNum>0)SysApp.getMe().getUserInfo().PhoneCardNum--;
					finish();						
				}					
				break;
			case NetInterface.Net_Delete_Card:					
				JSONObject deleteCardRoot = (JSONObject)msg.obj;					
				if(JsonGet.getInt(deleteCardRoot, "result") < 0) {
					errStr = JsonGet.getUStr(deleteCardRoot, "error");
					Toast.makeText(AlterActivity.this, errStr, Toast.LENGTH_SHORT).show();
				} else {
					if(SysApp.getMe().getUserInfo().RFIDCardNum>0)SysApp.getMe().getUserInfo().RFIDCardNum--;
					finish();						
				}					
				break;
			}
		}
	};
	Runnable SubmitEmail=new Runnable(){	
		@Override
		public void run() {
			String  emailname = emailstr.getText().toString();	
			Map<String, String> datas=new HashMap<String, String>();
			datas.put("bid", String.valueOf(SysApp.getMe().getUserInfo().UID));
			datas.put("email", emailname);
			 mNetObj.Common(NetInterface.Email_Binding, datas);	
			}
	};
}
