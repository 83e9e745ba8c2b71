/*
 * Creates a queue-position message from server JSON. The chat id and position come from the JSON,
 * and the sender is the local uid. Content is a fixed Chinese sentence with the position inserted,
 * and serviceObj is not set.
 */
package com.calvodor.serviceclient.entity;

import android.text.TextUtils;

import com.calvodor.multimediaservice.sdkbase.util.RKCloudLog;
import com.calvodor.serviceclient.RKServiceChat;

import org.json.JSONObject;

public class WaitMessage extends RKServiceChatBaseMessage {

	// 排队提醒消息
	public final static String MIME = "WAT";
	
	private static final String TAG = WaitMessage.class.getSimpleName();	
	int waitNum;
	
	@Override
	public String getType() {
		return "WAIT";
	}
	
	
	/**
	 * android 获取排队用户人数
	 * @return
	 */
	public int getWaitNum() {
		return waitNum;
	}
	
	/**
	 * android 设置排队用户人数
	 */
	public void setWaitNum(int currNum) {
		this.waitNum = currNum;
	}
	
	public static WaitMessage buildMsg(JSONObject paramJsonObj) {
		
		String sessionId = paramJsonObj.optString("chatid");
		// Because the sender comes from the local uid and not the JSON, building fails when no uid
		// is available.
		String sender = RKServiceChat.getUid();
		long msgTime = paramJsonObj.optLong("time");
		if (TextUtils.isEmpty(sessionId) || sessionId.length() > 50 || TextUtils.isEmpty(sender)) {
			RKCloudLog.d(TAG, "buildMsg--params are error.");
			return null;
		}
		
		WaitMessage msg = new WaitMessage();
		 msg.msgSerialNum = paramJsonObj.optString("sl");
		 msg.sessionId = sessionId;
		 msg.direction = DIRECTION_SEND;
		 msg.sender = sender;
		 msg.status = MSG_STATUS.SEND_SENDING;
		 msg.msgTime = msgTime > 0 ? msgTime : System.currentTimeMillis() / 1000;
		 msg.createdTime = System.currentTimeMillis();
		 // optInt gives 0 when waitnum is absent. For example, waitnum 3 puts 3 into the content
		 // sentence.
		 msg.waitNum = paramJsonObj.optInt("waitnum");
		 msg.content = "排队中，您在队伍中的第" + msg.waitNum + "位";
		 return msg;
		 
	}

}
