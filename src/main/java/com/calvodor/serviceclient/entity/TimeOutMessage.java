/*
 * Turns a server timeout notice into a message. The JSON flag picks one of two reminder texts held
 * by RKServiceChat for the content. The same flag sets timeOutFlag, which getTimeOutFlag exposes.
 * A missing or over-long chat id, or a missing sender, gives null.
 */
package com.calvodor.serviceclient.entity;

import android.text.TextUtils;

import com.calvodor.multimediaservice.sdkbase.util.RKCloudLog;
import com.calvodor.serviceclient.RKServiceChat;

import org.json.JSONObject;

public class TimeOutMessage extends RKServiceChatBaseMessage {

	// 消息类型
	public static final String TYPE = "TIMEOUT";
	// 超时提醒消息
	public final static String MIME = "TOT";
	
	private static final String TAG = TimeOutMessage.class.getSimpleName();	
	 /**
	  * Package-private; true for any flag other than 1.
	  */
	 boolean timeOutFlag;	// 是否显示下一次的超时提醒
	
	@Override
	public String getType() {
		return TYPE;
	}
	/**
	 * android 显示超时提醒消息
	 * @return
	 */
	public boolean getTimeOutFlag() {
		return timeOutFlag;
	}
	
	public static TimeOutMessage buildMsg(JSONObject paramJsonObj, RKServiceChatService serviceObj) {
		
		String sessionId = paramJsonObj.optString("chatid");
		String sender = paramJsonObj.optString("sender");
		long msgTime = paramJsonObj.optLong("time");
		// optInt returns 0 when "flag" is absent, which takes the not-1 branch.
		int flag = paramJsonObj.optInt("flag");
		if (TextUtils.isEmpty(sessionId) || sessionId.length() > 50 || TextUtils.isEmpty(sender)) {
			RKCloudLog.d(TAG, "buildMsg--params are error.");
			return null;
		}
		
		TimeOutMessage msg = new TimeOutMessage();
		 msg.msgSerialNum = paramJsonObj.optString("sl");
		 msg.sessionId = sessionId;
		 msg.direction = DIRECTION_SEND;
		 msg.sender = sender;
		 msg.status = MSG_STATUS.SEND_SENDING;
		 msg.msgTime = msgTime > 0 ? msgTime : System.currentTimeMillis() / 1000;
		 msg.createdTime = System.currentTimeMillis();
		// For example, flag 1 gives timeOutFlag false and the getTOTOne text. Flag 2, or no flag,
		// gives true and the getTOTTwo text.
		msg.timeOutFlag = flag != 1;
		 
		if (flag == 1) {
			msg.content = RKServiceChat.getTOTOne();
		} else {
			msg.content = RKServiceChat.getTOTTwo();
		}
		 msg.serviceObj = serviceObj;
		 return msg;
	}
	
	
	
}
