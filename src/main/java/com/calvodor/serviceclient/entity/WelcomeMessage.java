/*
 * Creates a local welcome message for a session, marked as received and already read, with a
 * generated id. Its content is the robot welcome text when RKServiceChat reports robot mode, and
 * the standard welcome text otherwise.
 */
package com.calvodor.serviceclient.entity;

import android.text.TextUtils;

import com.calvodor.multimediaservice.sdkbase.util.RKCloudLog;
import com.calvodor.serviceclient.RKServiceChat;
import com.calvodor.serviceclient.storage.FileUtils;

/**
 * 欢迎消息元对象
 *
 */
public class WelcomeMessage extends RKServiceChatBaseMessage {
	// 消息类型
	public static final String TYPE = "WELCOME";
	// 欢迎消息
	public final static String MIME = "WEC";
	
	private static final String TAG = WelcomeMessage.class.getSimpleName();	
	
	@Override
	public String getType() {
		return TYPE;
	}

	public static WelcomeMessage buildMsg(String sessionId, String sender, RKServiceChatService serviceObj, long msgTime) {
		// 会话id和发送者不能为空
		if (TextUtils.isEmpty(sessionId) || sessionId.length() > 50 || TextUtils.isEmpty(sender)) {
			RKCloudLog.d(TAG, "buildMsg--params are error.");
			return null;
		}
		 WelcomeMessage msg = new WelcomeMessage();
		 // No server id exists for this message, so a fresh local serial is generated.
		 msg.msgSerialNum = FileUtils.generateId();
		 msg.sessionId = sessionId;
		 msg.direction = DIRECTION_RECEIVE;
		 msg.sender = sender;
		 msg.status = MSG_STATUS.READED;
		 // A msgTime of zero or less is replaced by the current time in seconds.
		 msg.msgTime = msgTime > 0 ? msgTime : System.currentTimeMillis() / 1000;
		 msg.createdTime = System.currentTimeMillis();
		 msg.content = RKServiceChat.isRobot() ? RKServiceChat.getRobotWEC()
					: RKServiceChat.getWEC();
		 msg.serviceObj = serviceObj;
		 
		 return msg;
	}

}
