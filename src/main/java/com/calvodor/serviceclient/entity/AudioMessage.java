/*
 * Builds audio chat messages in two directions. buildMsg turns a local recording into an outgoing
 * message for the current session. buildReceivedMsg turns a JSON payload into a message whose
 * direction depends on the sender. Both return null instead of throwing when input fails their
 * checks, and log the reason. The outgoing path reads session, user and service info from
 * RKServiceChatMessageManager and RKServiceChat, measures the clip with MediaPlayer, and checks
 * size and length limits from RKServiceBase, while the overridden getters expose the fields these
 * builders fill.
 */
package com.calvodor.serviceclient.entity;

import android.media.MediaPlayer;
import android.text.TextUtils;

import com.calvodor.multimediaservice.sdkbase.RKServiceBase;
import com.calvodor.multimediaservice.sdkbase.util.RKCloudLog;
import com.calvodor.serviceclient.RKServiceChat;
import com.calvodor.serviceclient.RKServiceChatMessageManager;
import com.calvodor.serviceclient.storage.FileUtils;

import java.io.File;

import org.json.JSONObject;

public class AudioMessage extends RKServiceChatBaseMessage {

    private static final String logTag = AudioMessage.class.getSimpleName();

    public static final String TYPE = "AUDIO";
    public static final String MIME = "MMS";

    /**
     * Package-private, so instances come only from the static builders or other code in this
     * package.
     */
    AudioMessage() {

    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public int getDuration() {
        return duration;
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

    /**
     * Returns null in any of these cases: the current session id is empty or longer than 50
     * characters, the path or uid is empty, the file is missing, not a regular file or empty, or
     * the size or duration limits fail.
     */
    public static AudioMessage buildMsg(String filePath) {
        AudioMessage audioMessage = null;

        String userId = RKServiceChat.getUid();
        String sessionID = RKServiceChatMessageManager.getInstance().getCurrSessionId();
        if (!TextUtils.isEmpty(sessionID) && sessionID.length() <= 50 
        		&& !TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(userId)) {
            File media = new File(filePath);
            if (media.exists() && media.isFile() && 0 != media.length()) {
                // 判断文件大小
                long fileLen = media.length();
                // The size limit is checked before any decoding, so an oversized file never
                // reaches MediaPlayer.
                if (fileLen > RKServiceBase.getInstance().getMediaMmsMaxSize()) {
                    RKCloudLog.d(logTag, "buildMsg--media file's length beyond maximum value. ");
                    return null;
                }

                // 判断录音时长
                int duration = 0;
                MediaPlayer player = null;
                try {
                    player = new MediaPlayer();
                    player.setDataSource(filePath);
                    player.prepare();
                    // getDuration is in milliseconds and is floored to whole seconds, so 2999 ms
                    // gives 2 and 900 ms gives 0. Any exception thrown here leaves duration at 0.
                    duration = (int)Math.floor(player.getDuration() / 1000.0f);
                } catch (Exception e) {
                    RKCloudLog.d(logTag, "get media file's duration exception, info=" + e.getMessage());
                } finally {
                    if (null != player) {
                        // Runs after both success and failure, so the player is released even when
                        // setDataSource or prepare throws.
                        player.reset();
                        player.release();
                    }
                }

                // Rejects both clips shorter than one second and files MediaPlayer could not read,
                // since both leave duration at 0.
                if (duration <= 0) {
                    RKCloudLog.d(logTag, "buildMsg--media file is error, duration is less than 1s.");
                    return null;
                }

                // Allows two seconds of slack over the limit. With a limit of 60, a 62-second clip
                // passes and is stored as 60, while 63 is rejected.
                if (duration > RKServiceBase.getInstance().getAudioMmsMaxDuration() + 2) {
                    RKCloudLog.d(logTag, "buildMsg--media file's duration is exceed.");
                    return null;
                }

                if (duration > RKServiceBase.getInstance().getAudioMmsMaxDuration()) {
                    // 稍超上限时按上限计
                    duration = RKServiceBase.getInstance().getAudioMmsMaxDuration();
                }

                // 设置媒介
                audioMessage = new AudioMessage();
                audioMessage.msgSerialNum = FileUtils.generateId();
                audioMessage.sessionId = sessionID;
                audioMessage.direction = DIRECTION_SEND; // 发送
                audioMessage.sender = userId;
                audioMessage.status = MSG_STATUS.SEND_SENDING;
                // msgTime is in seconds, while createdTime is in milliseconds.
                audioMessage.msgTime = System.currentTimeMillis() / 1000;
                audioMessage.createdTime = System.currentTimeMillis();
                audioMessage.fileSize = fileLen;
                audioMessage.duration = duration;
                // filePath is set to whatever copyToMediaDir returns for this file, the new serial
                // number and the "audios" label, not to the caller's path. fileName still comes
                // from the original path.
                audioMessage.filePath = copyToMediaDir(media, audioMessage.msgSerialNum, "audios");
                audioMessage.fileName = FileUtils.getFileName(filePath);
                audioMessage.serviceObj = RKServiceChatMessageManager.getInstance().getCurrServiceInfo();
            } else {
                RKCloudLog.d(logTag, "buildMsg--media file is null or not exist, or not real file. ");
            } 
        } else {
            RKCloudLog.d(logTag, "buildMsg--params are error.");
        }

        return audioMessage;
    }

    /**
     * optString and optInt give empty text or 0 for missing keys, so a payload without chatid,
     * sender or msgid, or without a positive duration, yields null.
     */
    public static AudioMessage buildReceivedMsg(JSONObject msg, RKServiceChatService serviceObj) {
        AudioMessage audioMessage = null;

        String sessionID = msg.optString("chatid");
        String msgSerialNum = msg.optString("msgid");
        String sender = msg.optString("sender");
        int duration = msg.optInt("duration");
        long timeStamp = msg.optLong("time");

        if (!TextUtils.isEmpty(sessionID)
                && sessionID.length() <= 50
                && !TextUtils.isEmpty(sender)
                && !TextUtils.isEmpty(msgSerialNum)
                && duration > 0) {
            audioMessage = new AudioMessage();
            audioMessage.sessionId = sessionID;
            audioMessage.msgSerialNum = msgSerialNum;
            audioMessage.sender = sender;

            // 设置信息发送和接收方向
            if (sender.equalsIgnoreCase(RKServiceChat.getUid())) {
                audioMessage.direction = DIRECTION_SEND;
                audioMessage.status = MSG_STATUS.READED;
            } else {
                audioMessage.direction = DIRECTION_RECEIVE;
                audioMessage.status = MSG_STATUS.RECEIVE_RECEIVED;
            }

            // A missing or non-positive time falls back to the current time in seconds.
            audioMessage.msgTime = timeStamp > 0 ? timeStamp : System.currentTimeMillis() / 1000;
            audioMessage.createdTime = System.currentTimeMillis();
            audioMessage.dfsFilePath = msg.optString("fp");
            audioMessage.fileSize = msg.optLong("size");
            audioMessage.fileName = msg.optString("fname");
            audioMessage.duration = duration;
            audioMessage.serviceObj = serviceObj;
        } else {
            RKCloudLog.d(logTag, "buildReceivedMsg--params are error.");
        }

        return audioMessage;
    }
}
