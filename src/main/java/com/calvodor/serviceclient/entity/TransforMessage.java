/*
 * Builds a transfer notice from server JSON for a session id the caller supplies. The JSON flag
 * goes into a static field shared by all instances. Only the success value 2 sets content, which
 * names the current session taken from the manager.
 */
package com.calvodor.serviceclient.entity;

import android.text.TextUtils;

import com.calvodor.multimediaservice.sdkbase.util.RKCloudLog;
import com.calvodor.serviceclient.RKServiceChatMessageManager;

import org.json.JSONObject;

public class TransforMessage extends RKServiceChatBaseMessage{

	// 消息类型
	public static final String TYPE = "TRANSFOR";
	// 转接提醒消息
	public final static String MIME = "TSF";
	
	private static final String TAG = TransforMessage.class.getSimpleName();	
	
	/**
	 * Static, so each buildMsg call overwrites it and only the last parsed flag remains. Its
	 * values follow the KEY_TRANSFOR constants.
	 */
	static int transforStatus;	// 转接状态;2;转接成功;3转接失败
	
	public final static int KEY_TRANSFOR_DOING = 1;		// 转接中
	public final static int KEY_TRANSFOR_SUCCESS = 2;	// 转接成功
	public final static int KEY_TRANSFOR_FAILED = 3;	//转接失败
	public final static int KEY_TRANSFOR_WAIT = 4;	//申请转接(等待客服同意)
	
	
	
	@Override
	public String getType() {
		return TYPE;
	}
	
	public static TransforMessage buildMsg(String sessionId, JSONObject paramJsonObj, RKServiceChatService serviceObj) {
		
		String sender = paramJsonObj.optString("sender");
		long msgTime = paramJsonObj.optLong("time");
		if (TextUtils.isEmpty(sessionId) || sessionId.length() > 50 || TextUtils.isEmpty(sender)) {
			RKCloudLog.d(TAG, "buildMsg--params are error.");
			return null;
		}
		
		TransforMessage msg = new TransforMessage();
		 // The server's "sl" value is the serial, and it is empty when absent.
		 msg.msgSerialNum = paramJsonObj.optString("sl");
		 msg.sessionId = sessionId;
		 msg.direction = DIRECTION_SEND;
		 msg.sender = sender;
		 msg.status = MSG_STATUS.SEND_SENDING;
		 msg.msgTime = msgTime > 0 ? msgTime : System.currentTimeMillis() / 1000;
		 msg.createdTime = System.currentTimeMillis();
		 transforStatus = paramJsonObj.optInt("flag");
		 // For flags 1, 3 and 4, or any other value, content is not set here.
		 if(KEY_TRANSFOR_SUCCESS == transforStatus){
			 msg.content = "已为您转接至客服"+RKServiceChatMessageManager.getInstance().getCurrSessionName();  
		 }
		 msg.serviceObj = serviceObj;
		 return msg;
	}

}
