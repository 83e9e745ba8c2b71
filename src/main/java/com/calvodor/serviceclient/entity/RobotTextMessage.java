/*
 * Builds robot-chat text messages in both directions. buildMsg turns the user's typed text into an
 * outgoing message, and buildReceivedMsg turns a server JSON reply into a message. The two share
 * the static mQuestionMap. buildReceivedMsg clears it and, when the reply carries a question list,
 * fills it with 1-based position keys mapped to each entry's qid. buildMsg then looks the typed
 * text up in that map, so typing "2" selects the second listed question. Invalid input gives null,
 * not an exception.
 */
package com.calvodor.serviceclient.entity;

import android.text.TextUtils;

import com.calvodor.multimediaservice.sdkbase.util.RKCloudLog;
import com.calvodor.serviceclient.RKServiceChat;
import com.calvodor.serviceclient.RKServiceChatMessageManager;
import com.calvodor.serviceclient.storage.FileUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 机器人文本消息元模型对象
 */
public class RobotTextMessage extends RKServiceChatBaseMessage {
	private static final String TAG = RobotTextMessage.class.getSimpleName();	
	
	public static final String NO_QUESTION = "1";// 机器人没查到问题
	public static final String HAS_QUESTION = "2";// 机器人返回问题列表
	
	// 消息类型
	public static final String TYPE = "TXT";
	// 机器人消息类型
	public final static String MIME = "ROBOT";
	
	/**
	 * Shared by all instances and rewritten by every buildReceivedMsg call, so it only reflects
	 * the most recent robot reply.
	 */
	public static HashMap<String, String> mQuestionMap = new HashMap<String, String>();//存放机器人列表标号map 键：问题序号 值：问题id
	private String robotQid = "0";// 机器人问题id
	private String robotText;
	private String anstype= NO_QUESTION;// 1代表机器人没查到问题
	private String mQuestion = "";

	public String getmQuestion() {
		return mQuestion;
	}


	public void setmQuestion(String mQuestion) {
		this.mQuestion = mQuestion;
	}


	public String getmAnstype() {
		return anstype;
	}


	@Override
	public String getType() {
		return TYPE;
	}

	public String getmRobotQid() {
		return robotQid;
	}

	public void setmRobotQid(String mRobotQid) {
		this.robotQid = mRobotQid;
	}
	public String getmRobotText() {
		return robotText;
	}
	
	/**
	 * 生成机器人的文本消息对象
	 * @param text 待发送的文本
	 * @return
	 */
	public static RobotTextMessage buildMsg(String text){
		
		String uid = RKServiceChat.getUid();
		String sessionId = RKServiceChatMessageManager.getInstance().getCurrSessionId();
		
		// 会话id、用户id和消息内容不能为空
		if (TextUtils.isEmpty(sessionId) || sessionId.length() > 50 || TextUtils.isEmpty(text) || text.length() > RKServiceChatMessageManager.getInstance().getTextMaxLength() || TextUtils.isEmpty(uid)) {
			RKCloudLog.d(TAG, "buildMsg--params are error.");
			return null;
		}
		
		String qid = "";
		 RobotTextMessage msg = new RobotTextMessage();
		 msg.msgSerialNum = FileUtils.generateId();
		 msg.sessionId = sessionId;
		 
		 
		 msg.direction = DIRECTION_SEND;
		 msg.sender = uid;
		 msg.setMime(RobotTextMessage.MIME);
		 if (!TextUtils.isEmpty(text)) {
			 // The lookup is by exact text. A miss (null) or an empty qid falls back to "0",
			 // meaning the text is not a listed question number.
			 qid = mQuestionMap.get(text);
			if (TextUtils.isEmpty(qid)) {
				qid = "0";
			}
		 }
		 msg.robotQid = qid;
		 // When a listed number matched, robotText becomes the fixed "robot" while content keeps
		 // the typed number. Otherwise robotText repeats the text. For example, after a
		 // three-question list, sending "3" sets robotQid to the third entry's qid.
		 if (!"0".equals(msg.robotQid)) {
			 msg.robotText="robot";
		} else {
			msg.robotText = text;
		}
		 msg.content = text;
		 msg.status = MSG_STATUS.SEND_SENDING;
		 // msgTime is in seconds, while createdTime stays in milliseconds.
		 msg.msgTime = System.currentTimeMillis()/1000;
		 msg.createdTime = System.currentTimeMillis();
		 msg.serviceObj = RKServiceChatMessageManager.getInstance().getCurrServiceInfo();
		 return msg;
	}

	/**
	 * 构建机器人消息的mode对象
	 * @param paramJsonObj
	 * @param serviceObj
	 * @return
	 */
	public static RobotTextMessage buildReceivedMsg(JSONObject paramJsonObj, RKServiceChatService serviceObj){
		String sessionId = paramJsonObj.optString("chatid");
		String msgId = paramJsonObj.optString("msgid");
		String sender = paramJsonObj.optString("sender");
		String message = paramJsonObj.optString("text");
		// 为空的判断
		if (TextUtils.isEmpty(sessionId) || TextUtils.isEmpty(sender)
				|| TextUtils.isEmpty(msgId) || TextUtils.isEmpty(message)) {
			RKCloudLog.d(TAG, "buildReceivedMsg--params are error.");
			return null;
		}
		
		RobotTextMessage msg = new RobotTextMessage();
		 msg.msgSerialNum = msgId;
		 msg.sessionId = sessionId;
		 
		 msg.sender = sender;
		 // A sender equal to the local uid (ignoring case) means the user's own message came back,
		 // so it is marked as sent and read.
		 if (msg.sender.equalsIgnoreCase(RKServiceChat.getUid())) {
			 msg.direction = DIRECTION_SEND;
			 msg.status = MSG_STATUS.READED;				
		} else {
			msg.direction = DIRECTION_RECEIVE;
			 msg.status = MSG_STATUS.RECEIVE_RECEIVED;
		}
		 long msgTime = paramJsonObj.optLong("time");
		// A missing or non-positive time is replaced by the current time in seconds.
		msg.msgTime = msgTime > 0 ? msgTime : System.currentTimeMillis() / 1000;
		msg.createdTime = System.currentTimeMillis();
		 
		 // 机器人问答消息
		 msg.anstype = paramJsonObj.optString("anstype");
		 // Cleared before anstype is checked, so any reply, even anstype "1" or an unknown value,
		 // drops the previous question numbering.
		 mQuestionMap.clear();
		 RKCloudLog.e(TAG, "before add mQuestionMap size" + mQuestionMap.size());
		 // For anstype "1" the content is the text field, and for "2" it is the raw qlist JSON
		 // string. Any other anstype leaves content unset.
		 if (NO_QUESTION.equals(msg.anstype)) {// 没有找到答案
			 msg.content = message;
		 } else if (HAS_QUESTION.equals(msg.anstype)) {// 问答消息
			// 此处为机器人问答消息
			msg.content = paramJsonObj.optString("qlist");
			
			try {
				JSONArray array = new JSONArray(msg.content);
				if (array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject json = array.getJSONObject(i);
						// Keys are 1-based strings, so a qlist of two objects maps "1" and "2" to
						// their qid values. An element that is not an object throws, which ends
						// the loop but keeps the entries already added.
						String key = (i + 1) + "";
						mQuestionMap.put(key, json.optString("qid"));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		 } 
		 RKCloudLog.e(TAG, "after add mQuestionMap size" + mQuestionMap.size());
		 msg.serviceObj = serviceObj;
		 return msg;
	}
}
