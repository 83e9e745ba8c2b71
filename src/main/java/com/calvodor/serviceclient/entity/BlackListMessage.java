/*
 * Builds a received blacklist notice from a JSON payload. It fills the shared message fields with
 * a fixed content text and the service object passed in by the caller.
 */
package com.calvodor.serviceclient.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class BlackListMessage extends RKServiceChatBaseMessage {

    private static final String logTag = BlackListMessage.class.getSimpleName();

    public static final String TYPE = "BLACK";
    public static final String MIME = "AUB";

    BlackListMessage() {

    }

    @Override
    public String getType() {
        return TYPE;
    }

    public static BlackListMessage buildMsg(JSONObject msg, RKServiceChatService serviceObj) {
        BlackListMessage blackListMessage = null;

        // getString and getLong throw JSONException when chatid, sender or time is missing, and
        // the catch turns that into a null result. "sl" is read with optString, so it is optional
        // and may end up empty.
        try {
            String chatId = msg.getString("chatid");
            String sender = msg.getString("sender");
            long timestamp = msg.getLong("time");

            blackListMessage = new BlackListMessage();
            blackListMessage.msgSerialNum = msg.optString("sl");
            blackListMessage.sessionId = chatId;
            blackListMessage.direction = DIRECTION_RECEIVE; // 接收
            blackListMessage.sender = sender;
            blackListMessage.status = MSG_STATUS.RECEIVE_RECEIVED;
            // A non-positive time is replaced by the current time in seconds.
            blackListMessage.msgTime = timestamp > 0 ? timestamp : System.currentTimeMillis() / 1000;        // 时间戳
            blackListMessage.createdTime = System.currentTimeMillis();
            blackListMessage.content = "无法连接客服";
            blackListMessage.serviceObj = serviceObj;
        } catch (JSONException e) {
            blackListMessage = null;
            e.printStackTrace();
        }

        return blackListMessage;
    }

}
