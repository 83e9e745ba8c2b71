/*
 * Builds file-transfer chat messages. buildMsg wraps a local file for the current session as an
 * outgoing message, and buildReceivedMsg wraps a JSON payload, choosing the direction from the
 * sender. It applies the same checks and field setup as the audio builder but does not decode the
 * file, so any non-empty regular file within the size limit is accepted. The progressValue field
 * lets callers record transfer progress on the message, though nothing here updates it. Invalid
 * input yields null with a log entry.
 */
package com.calvodor.serviceclient.entity;

import android.text.TextUtils;

import com.calvodor.multimediaservice.sdkbase.RKServiceBase;
import com.calvodor.multimediaservice.sdkbase.util.RKCloudLog;
import com.calvodor.serviceclient.RKServiceChat;
import com.calvodor.serviceclient.RKServiceChatMessageManager;
import com.calvodor.serviceclient.storage.FileUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class FileMessage extends RKServiceChatBaseMessage {

    private static final String logTag = FileMessage.class.getSimpleName();

    public static final String TYPE = "FILE";
    public static final String MIME = "MMS";
    
    // 传输进度
    private int progressValue;

    FileMessage() {

    }

    @Override
    public String getType() {
        return TYPE;
    }


    @Override
    public String getFilePath() {
        return filePath;
    }


    @Override
    public String getDfsFilePath() {
        return dfsFilePath;
    }


    @Override
    public long getFileSize() {
        return fileSize;
    }
    
    public int getProgressValue() {
        return progressValue;
    }

    public void setProgressValue(int progressValue) {
        this.progressValue = progressValue;
    }


    /**
     * Only opt lookups are used, so missing keys become empty text or 0. Those values fail the
     * checks below and give a null result rather than a thrown exception.
     */
    public static FileMessage buildReceivedMsg(JSONObject msg, RKServiceChatService serviceObj) throws JSONException {
        FileMessage fileMessage = null;

        String sessionID = msg.optString("chatid");
        String msgSerialNum = msg.optString("msgid");
        String sender = msg.optString("sender");
        long timeStamp = msg.optLong("time");

        if (!TextUtils.isEmpty(sessionID) && sessionID.length() <= 50 
                && !TextUtils.isEmpty(sender) && !TextUtils.isEmpty(msgSerialNum)) {
            fileMessage = new FileMessage();
            fileMessage.sessionId = sessionID;
            fileMessage.msgSerialNum = msgSerialNum;
            fileMessage.sender = sender;

            // 设置信息发送和接收方向
            if (sender.equalsIgnoreCase(RKServiceChat.getUid())) {
                fileMessage.direction = DIRECTION_SEND;
                fileMessage.status = MSG_STATUS.READED;
            } else {
                fileMessage.direction = DIRECTION_RECEIVE;
                fileMessage.status = MSG_STATUS.RECEIVE_RECEIVED;
            }

            // A missing or non-positive time falls back to the current time in seconds.
            fileMessage.msgTime = timeStamp > 0 ? timeStamp : System.currentTimeMillis() / 1000;
            fileMessage.createdTime = System.currentTimeMillis();
            fileMessage.dfsFilePath = msg.optString("fp");
            fileMessage.fileSize = msg.optLong("size");
            fileMessage.fileName = msg.optString("fname");
            fileMessage.serviceObj = serviceObj;
        } else {
            RKCloudLog.d(logTag, "buildReceivedMsg--params are error.");
        }

        return fileMessage;

    }
    
    /**
     * Returns null in any of these cases: the current session id is empty or longer than 50
     * characters, the path or uid is empty, the file is absent, not a regular file or empty, or it
     * exceeds getMediaMmsMaxSize.
     */
    public static FileMessage buildMsg(String filePath) {
        FileMessage fileMessage = null;

        String userId = RKServiceChat.getUid();
        String sessionID = RKServiceChatMessageManager.getInstance().getCurrSessionId();

        if (!TextUtils.isEmpty(sessionID) && sessionID.length() <= 50
                && !TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(userId)) {
            File file = new File(filePath);
            if (file.exists() && file.isFile() && 0 != file.length()) {
                // 判断文件大小
                long fileLen = file.length();
                if (fileLen > RKServiceBase.getInstance().getMediaMmsMaxSize()) {
                    RKCloudLog.d(logTag, "buildMsg--media file's length beyond maximum value. ");
                    return null;
                }

                // 设置媒介
                fileMessage = new FileMessage();
                fileMessage.msgSerialNum = FileUtils.generateId();
                fileMessage.sessionId = sessionID;
                fileMessage.direction = DIRECTION_SEND; // 发送
                fileMessage.sender = userId;
                fileMessage.status = MSG_STATUS.SEND_SENDING;
                fileMessage.msgTime = System.currentTimeMillis() / 1000;
                fileMessage.createdTime = System.currentTimeMillis();
                // Files carry no playback length, so duration is fixed at 0.
                fileMessage.duration = 0;
                fileMessage.fileSize = fileLen;

                // filePath becomes copyToMediaDir's result for the "files" label and the new
                // serial number, while fileName keeps the name from the caller's path.
                fileMessage.filePath = copyToMediaDir(file, fileMessage.msgSerialNum, "files");
                fileMessage.fileName = FileUtils.getFileName(filePath);
                fileMessage.serviceObj = RKServiceChatMessageManager.getInstance().getCurrServiceInfo();
            } else {
                RKCloudLog.d(logTag, "buildMsg--media file is null or not exist, or not real file. ");
            }
        } else {
            RKCloudLog.d(logTag, "buildMsg--params are error.");
        }

        return fileMessage;
    }

}
