/*
 * Creates plain-text chat messages. buildMsg wraps text the user sends in the current session.
 * buildReceivedMsg turns a server JSON object into a message and picks its direction by comparing
 * the sender with the local uid. Both return null when a required value is missing or out of
 * range, so callers must check the result.
 */
package com.calvodor.serviceclient.entity;

import android.text.TextUtils;

import com.calvodor.multimediaservice.sdkbase.util.RKCloudLog;
import com.calvodor.serviceclient.RKServiceChat;
import com.calvodor.serviceclient.RKServiceChatMessageManager;
import com.calvodor.serviceclient.storage.FileUtils;

import org.json.JSONObject;

public class TextMessage extends RKServiceChatBaseMessage {

	private static final String TAG = TextMessage.class.getSimpleName();
	public static final String TYPE = "TEXT";
	public static final String MIME = "TXT";
	
	@Override
	public String getType() {
		return TYPE;
	}

	public static TextMessage buildMsg(String text) {
		
		String uid = RKServiceChat.getUid();
		String sessionId = RKServiceChatMessageManager.getInstance().getCurrSessionId();
		
		// 会话id、用户id和消息内容不能为空
		if (TextUtils.isEmpty(sessionId) || sessionId.length() > 50 || TextUtils.isEmpty(text) || text.length() > RKServiceChatMessageManager.getInstance().getTextMaxLength() || TextUtils.isEmpty(uid)) {
			RKCloudLog.d(TAG, "buildMsg--params are error.");
			return null;
		}
		
		TextMessage msg = new TextMessage();
		 // A locally generated id; received messages use the server's msgid instead.
		 msg.msgSerialNum = FileUtils.generateId();
		 msg.sessionId = sessionId;
		 msg.direction = DIRECTION_SEND;
		 msg.sender = uid;
		 msg.status = MSG_STATUS.SEND_SENDING;
		 // msgTime is in seconds and createdTime is in milliseconds.
		 msg.msgTime = System.currentTimeMillis()/1000;
		 msg.createdTime = System.currentTimeMillis();
		 msg.content = text;
		 msg.serviceObj = RKServiceChatMessageManager.getInstance().getCurrServiceInfo();
		 return msg;
	}
	
	public static TextMessage buildReceivedMsg(JSONObject paramJsonObj, RKServiceChatService serviceObj) {
		String sessionId = paramJsonObj.optString("chatid");
		String msgId = paramJsonObj.optString("msgid");
		String sender = paramJsonObj.optString("sender");
		String message = paramJsonObj.optString("text");
		
		// 会话id、发送者、消息id和消息内容不能为空
		if (TextUtils.isEmpty(sessionId) || TextUtils.isEmpty(sender) || TextUtils.isEmpty(msgId) || TextUtils.isEmpty(message)) {
			RKCloudLog.d(TAG, "buildReceivedMsg--params are error.");
			return null;
		}
		
		TextMessage msg = new TextMessage();
		 msg.msgSerialNum = msgId;
		 msg.sessionId = sessionId;
		 msg.sender = sender;
		 // A case-insensitive match with the local uid marks the message as the user's own, sent
		 // and already read, rather than received.
		 if (msg.sender.equalsIgnoreCase(RKServiceChat.getUid())) {
			 msg.direction = DIRECTION_SEND;
			 msg.status = MSG_STATUS.READED;
		} else {
			msg.direction = DIRECTION_RECEIVE;
			 msg.status = MSG_STATUS.RECEIVE_RECEIVED;
		}
		 
		 long msgTime = paramJsonObj.optLong("time");
		// A time that is absent or zero or less is replaced by the current time in seconds.
		msg.msgTime = msgTime > 0 ? msgTime : System.currentTimeMillis() / 1000;
		msg.createdTime = System.currentTimeMillis();
		 msg.content = message;
		 msg.serviceObj = serviceObj;
		 return msg;
	}
}
