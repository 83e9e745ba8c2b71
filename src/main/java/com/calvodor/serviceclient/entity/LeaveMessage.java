/*
 * Builds the notice that the service agent has left and the session has ended, from a JSON
 * payload. The text names the service, or the current session name when the service has no name.
 * The message is stamped as outgoing and sending, whoever the sender field names.
 */
package com.calvodor.serviceclient.entity;

import android.text.TextUtils;

import com.calvodor.multimediaservice.sdkbase.util.RKCloudLog;
import com.calvodor.serviceclient.RKServiceChatMessageManager;

import org.json.JSONObject;

public class LeaveMessage extends RKServiceChatBaseMessage {
    private static final String TAG = LeaveMessage.class.getSimpleName();
	
	public static final String TYPE = "LEAVE"; // 离开会话类型
	public static final String MIME = "LEV";

	@Override
	public String getType() {
		return TYPE;
	}

	/**构建离开消息
	 * 
	 * @param jsonObj
	 * @param serviceInfo
	 * @return 返回离开消息    */
	public static LeaveMessage buildMsg(JSONObject jsonObj, RKServiceChatService serviceInfo) {
		String sessionId = jsonObj.optString("chatid");
		String sender = jsonObj.optString("sender");
		long msgTime = jsonObj.optLong("time");
		// Same 50-character session id limit as outgoing messages. No message id is required, and
		// the serial comes from "sl", which may be "".
		if (TextUtils.isEmpty(sessionId) || sessionId.length() > 50 || TextUtils.isEmpty(sender)) { 
			RKCloudLog.d(TAG, "buildMsg--params are error.");
			return null;
		}

		// serviceInfo must be non-null, because getServiceName is called on it directly.
		String svrName = TextUtils.isEmpty(serviceInfo.getServiceName()) ? RKServiceChatMessageManager.getInstance().getCurrSessionName() : serviceInfo.getServiceName();

		LeaveMessage msgObj = new LeaveMessage();
		msgObj.msgSerialNum = jsonObj.optString("sl");
		msgObj.sessionId = sessionId;
		msgObj.direction = DIRECTION_SEND;
		msgObj.sender = sender;
		msgObj.status = MSG_STATUS.SEND_SENDING;
		msgObj.msgTime = msgTime > 0 ? msgTime : (System.currentTimeMillis() / 1000);
		msgObj.createdTime = System.currentTimeMillis();
		// The text reads "agent <name> has left, session over".
		msgObj.content = new StringBuilder().append("客服").append(svrName).append("已离开，会话结束").toString();
		msgObj.serviceObj = serviceInfo;

		return msgObj;
	}
}
