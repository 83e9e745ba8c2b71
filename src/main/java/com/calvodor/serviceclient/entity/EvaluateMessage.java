/*
 * Holds an invitation to rate the agent, built from a JSON payload. It carries an evaluation id
 * and a submitted flag that callers set afterwards. Unlike the blacklist builder, it takes its
 * service object and session name from RKServiceChatMessageManager's current state rather than
 * from the caller.
 */
package com.calvodor.serviceclient.entity;

import com.calvodor.serviceclient.RKServiceChatMessageManager;

import org.json.JSONException;
import org.json.JSONObject;

public class EvaluateMessage extends RKServiceChatBaseMessage {

	private static final String logTag = EvaluateMessage.class.getSimpleName();

	public static final String TYPE = "EVALUATE";
	public static final String MIME = "AVC";

	// 评价id
	int evaluateId = -1;

	// true 提交
	boolean isSubmit = false;

	/**
	 * 1-非常满意 2-满意 3-一般 4-不满意
	 */
	public static final int EVALUATE_TYPE_VERYSATISFATION = 1;
	public static final int EVALUATE_TYPE_SATISFATION = 2;
	public static final int EVALUATE_TYPE_GENERAL = 3;
	public static final int EVALUATE_TYPE_NOTSATISFID = 4;

	EvaluateMessage() {

	}

	@Override
	public String getType() {
		return TYPE;
	}

	public void setEvaluateId(final int id) {
		evaluateId = id;
	}

	public int getEvaluateId() {
		return evaluateId;
	}

	public void setIsSubmit(final boolean isSubmit) {
		this.isSubmit = isSubmit;
	}

	public boolean getIsSubmit() {
		return isSubmit;
	}

	public static EvaluateMessage buildMsg(JSONObject msg) {
		EvaluateMessage evaluateMessage = null;

		// A missing chatid, sender or time raises JSONException, which yields null. A non-positive
		// time falls back to the current time in seconds.
		try {

			String chatId = msg.getString("chatid");
			String sender = msg.getString("sender");
			long timestamp = msg.getLong("time");

			evaluateMessage = new EvaluateMessage();
			evaluateMessage.msgSerialNum = msg.optString("sl");
			evaluateMessage.sessionId = chatId;
			evaluateMessage.direction = DIRECTION_RECEIVE; // 接收
			evaluateMessage.sender = sender;
			evaluateMessage.status = MSG_STATUS.RECEIVE_RECEIVED;
			evaluateMessage.msgTime = timestamp > 0 ? timestamp : System.currentTimeMillis() / 1000; // 时间戳
			evaluateMessage.createdTime = System.currentTimeMillis();
			// The content embeds the current session name, so it names whichever session is
			// current when the payload is processed.
			evaluateMessage.content = "客服-" + RKServiceChatMessageManager.getInstance().getCurrSessionName() + "邀请您评价";
			evaluateMessage.serviceObj = RKServiceChatMessageManager.getInstance().getCurrServiceInfo();

		} catch (JSONException e) {
			evaluateMessage = null;
			e.printStackTrace();
		}

		return evaluateMessage;
	}

}
