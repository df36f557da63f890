/*
 * Holds the logged-in account's data in public fields that other screens read and write directly.
 * setInfo fills the counts and text fields from a login JSON object and keeps that object's full
 * text, which getInfoStr returns. setInfo does not touch UID, Account, BKey, PassWord, UserNum or
 * the push fields.
 */
package com.velsalio.ecardkeyb.data;

import com.velsalio.ecardkeyb.libs.JsonGet;
import com.velsalio.ecardkeyb.libs.xLog;

import org.json.JSONObject;

public class UserInfo {
	
	
	/** 登录的用户数据 **/
	public int UID	= 0;
	public String Account	=	"";
	public String BKey	=	"";
	
	//保存登录的所有数据	
	private String mInfoStr = "";
	
	/** 保存密码 **/
	public String PassWord = "";
	
	/** 返回内部ID数值 **/
	private int Eid =	0;
	private int LoginNum = 0;
	/** 返回公司名称 **/
	public String Business =	"";
	public String Estate	=	"";
	public String SSIDTag	=	"";
	public String WifiPass	=	"";
	public String Address	=	"";
	
	public int PhoneCardNum	=	0;
	public int RFIDCardNum	=	0;
	public int AccountNum	=	0;
	
	public int UserNum	=	0;
	public int Gate		=	0;
	public int DoorNum	=	0;
	public String Email	=	"";
	//推送ID值
	public String deviceid = "";
	//推送内容
	public String pushing_content	=	"";
	public String pushing_time		=	"";
	
	public UserInfo() {
		
	}
	
	/**
	 * Calling again with a new login response replaces the earlier values. The raw text is stored
	 * first, so getInfoStr reflects the latest call.
	 */
	public void setInfo(JSONObject json_obj) {
		//保存登录的所有数据	
		mInfoStr = json_obj.toString();
		xLog.i("", "mInfoStr:"+mInfoStr);
		//解析用户登录数据
		Eid	=	JsonGet.getInt(json_obj, "eid");
		LoginNum	=	JsonGet.getInt(json_obj, "loginnum");
		
		Gate	=	JsonGet.getInt(json_obj, "gate_num");
		DoorNum	=	JsonGet.getInt(json_obj, "door_num");
		AccountNum	=	JsonGet.getInt(json_obj, "b_num");
		PhoneCardNum	=	JsonGet.getInt(json_obj, "key_num");
		RFIDCardNum	=	JsonGet.getInt(json_obj, "card_num");
		
		Business	=	JsonGet.getUStr(json_obj, "business_name");
		Estate			=	JsonGet.getStr(json_obj, "estate_name");
		SSIDTag			=	JsonGet.getStr(json_obj, "ssid_pre");
		
		Address	=	JsonGet.getStr(json_obj, "address");
		WifiPass	=	JsonGet.getUStr(json_obj, "pass_pre");
		Email		=	JsonGet.getUStr(json_obj, "email");
	}
	/**
	 * Returns an empty string until setInfo has run.
	 */
	public String getInfoStr() {
		return this.mInfoStr;
	}

}
