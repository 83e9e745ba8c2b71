/*
 * Builds an outgoing plain-text message for the current service, reporting type "TEXT". buildMsg
 * only checks that the text is non-empty, and it sets neither sessionId nor sender, unlike the
 * other builders here. Empty text gives null.
 */
package com.calvodor.serviceclient.entity;

import android.text.TextUtils;

import com.calvodor.multimediaservice.sdkbase.util.RKCloudLog;
import com.calvodor.serviceclient.RKServiceChatMessageManager;
import com.calvodor.serviceclient.storage.FileUtils;

public class RobotToAgentMessage extends RKServiceChatBaseMessage{

	public static final String TYPE = "TEXT";
	public final static String MIME = "TXT";
	public RobotToAgentMessage() {
		super();
	}

	@Override
	public String getType() {
		return TYPE;
	}
	public static RobotToAgentMessage buildMsg(String text){
		if (TextUtils.isEmpty(text)) {
			RKCloudLog.d("RobotToAgentMessage", "buildMsg--params are error.");
			return null;
		}
		 RobotToAgentMessage msg = new RobotToAgentMessage();
		 // The serial is generated locally because no server id exists yet for an outgoing
		 // message.
		 msg.msgSerialNum = FileUtils.generateId();
		 msg.direction = DIRECTION_SEND;
		 msg.status = MSG_STATUS.SEND_SENDING;
		 msg.msgTime = System.currentTimeMillis()/1000;
		 msg.createdTime = System.currentTimeMillis();
		 msg.content = text;
		 msg.serviceObj = RKServiceChatMessageManager.getInstance().getCurrServiceInfo();
		 
		 return msg;
	}
	
}
