/*
 * Sends form posts to one server URL, each call on its own new thread, and reports the outcome to
 * the Handler given at construction: on success the parsed JSON reply goes out with the request
 * code as Message.what, on any exception Net_Exception_Error goes out with the exception text.
 * Common and Login keep the session key BKey in SysApp's user info in step with the server. Common
 * sends it when set and stores a replacement on a positive result, while Login stores any key
 * returned. Replies reach the Handler in completion order, not call order.
 */
package com.velsalio.ecardkeyb.libs;

import android.os.Handler;
import android.os.Message;

import com.velsalio.ecardkeyb.SysApp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NetInterface {
	private static final String TAG = "NetInterface";
	
	/**
	 * Error codes sit in 20095–20099; of these only Net_Exception_Error is sent by the methods
	 * here.
	 */
	public static final int Net_IO_Error=20097;
	public static final int Net_URL_Error=20098;
	public static final int Net_Get_Data_Error=20099;
	public static final int Net_Submit_Data_Error=20096;
	public static final int Net_Exception_Error=20095;
	public static final int Net_Interface_Init=100;

	/**
	 * Request codes are sent as the "code" form field and come back as Message.what.
	 */
	public static final int Deviceid_Binding=501;
	public static final int Email_Binding=456;
	public static final int Net_Client_AddCard=342;
	public static final int Net_Client_AddUser=341;
	public static final int Net_Client_AlterCard=352;
	public static final int Net_Client_AlterPhone=351;
	public static final int Net_Client_CardInfo=331;
	public static final int Net_Client_CardList=312;
	public static final int Net_Client_PhoneCardList=313;
	public static final int Net_Client_PhoneList=311;
	public static final int Net_Client_RefreshLogin=401;
	public static final int Net_Client_UserInfo=332;
	public static final int Net_Delete_Card=372;
	public static final int Net_Delete_Key=371;
	public static final int Net_Lock_AddOne=241;
	public static final int Net_Lock_AddTwo=246;
	public static final int Net_Lock_Delete=271;
	public static final int Net_Lock_Edit=250;
	public static final int Net_Lock_Edit_Name=251;
	public static final int Net_Lock_GetAllCard=283;
	public static final int Net_Lock_GetInfo=231;
	public static final int Net_Lock_GetList=211;
	public static final int Net_Lock_QueryOnePass=281;
	public static final int Net_Lock_QueryPass=282;
	public static final int Net_Lock_SetOnePass=261;
	public static final int Net_Lock_Win=263;

	private Handler _handler=null;
	
	public NetInterface(Handler pHandler) {
		_handler=pHandler;
	}

	/**
	 * Runs on the request thread; the Handler delivers the message on its own looper.
	 */
	private void sendErrorMsg(int msgCode,String msgStr){
		Message msg=new Message();
		msg.what=msgCode;
		msg.obj=msgStr;
		_handler.sendMessage(msg);
	}

	public static final int Net_Accout_GetVerCode=181;
	public static final int Net_Accout_Login=182;
	public static final int Net_Accout_RegisterCode=185;
	public static final int Net_Accout_Register=186;

	/**
	 * Read once when the class loads; the "ecardkeyb.server" system property overrides the
	 * default.
	 */
	public static final String ServerUrl=System.getProperty("ecardkeyb.server","http://www.cardserver.example/f/business/");
	/**
	 * Uppercase hex digits indexed by nibble value 0–15.
	 */
	public static final char[] HexEnum = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
 
	//接口方法 start
	public synchronized void Common(final int Code, final Map<String,String> datas) {
		// synchronized covers only starting the thread, so the requests themselves can run
		// concurrently.
		new Thread(new Runnable(){public void run(){
			try {
				Map<String,String> para=new HashMap<String,String>();
				para.put("code",String.valueOf(Code));
				// Seconds since the epoch, truncated, e.g. 12345678 ms becomes "12345".
				para.put("time",String.valueOf(System.currentTimeMillis()/1000));
				String Bkey=SysApp.getMe().getUserInfo().BKey;
				// The key is sent only when present and non-empty.
				if(Bkey!=null&&!Bkey.equals("")){
					para.put("bkey",SysApp.getMe().getUserInfo().BKey);
				}
				// Added last, so caller entries named code, time or bkey replace the values set
				// above.
				para.putAll(datas);

				String restr= HttpClient.postFromHttpClient(ServerUrl, para);
				JSONObject recRoot=new JSONObject(restr);
				// A missing or null result reads as 0, which skips the key update.
				int code=JsonGet.getInt(recRoot, "result");
				if(code>0&&(!recRoot.isNull("bkey"))){  //说明请求成功，且bkey有更新
					SysApp.getMe().getUserInfo().BKey=recRoot.getString("bkey");
				}
				Message msg=new Message();
				msg.what=Code;
				msg.obj=recRoot;
				_handler.sendMessage(msg);
			} catch (Exception e) {
				sendErrorMsg(Net_Exception_Error, e.toString());
			}
		}}).start();
	}

	/**
	 * Sends no session key; the caller's code is both the request code and the reply's what.
	 */
	public void GetVerCode(final int code,final String phone) {
		new Thread(new Runnable(){public void run(){
			try {
				Map<String,String> para=new HashMap<String,String>();
				para.put("code",String.valueOf(code));
				para.put("time",String.valueOf(System.currentTimeMillis()/1000));
				para.put("phone",phone);

				String restr=HttpClient.postFromHttpClient(ServerUrl,para);
				JSONObject recRoot=new JSONObject(restr);
				Message msg=new Message();
				msg.what=code;
				msg.obj=recRoot;
				_handler.sendMessage(msg);
            } catch (Exception e) {
                sendErrorMsg(Net_Exception_Error, e.toString());
            }
        }}).start();

	}
	
	/**
	 * The password is never posted as given; only its digest is sent under "captcha". Any returned
	 * key is stored whatever the result value.
	 */
	public  void Login(final String phone,final String pass) {
		new Thread(new Runnable() { public void run() {
	            try {
	                Map<String,String> para=new HashMap<String,String>(); 
	                para.put("code",String.valueOf(Net_Accout_Login));
	                para.put("time",String.valueOf(System.currentTimeMillis()/1000));
	                para.put("phone",phone);
					para.put("captcha", DataCrypto.getMD5(pass));
	                
	                String restr=HttpClient.postFromHttpClient(ServerUrl,para);
	                JSONObject recRoot=new JSONObject(restr);
		                if(!recRoot.isNull("bkey")){
		                	SysApp.getMe().getUserInfo().BKey=recRoot.getString("bkey");
		                }
	                Message msg=new Message();
	                msg.what=Net_Accout_Login;
	                msg.obj=recRoot;
	                _handler.sendMessage(msg);
	            } catch (Exception e) {
	                sendErrorMsg(Net_Exception_Error, e.toString());
	            }
	        }}).start(); 
		
	}
	
	
 }
