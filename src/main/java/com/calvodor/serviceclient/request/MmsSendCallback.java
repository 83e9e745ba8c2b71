/*
 * Handles the HTTP result of sending one robot text message. On response it marks the message sent
 * or failed and reports to the caller, turning the result code into an SDK error code. It then
 * merges the message into RequestManager's shared messageList. Upload progress is forwarded capped
 * at 99.
 */
package com.calvodor.serviceclient.request;

import com.calvodor.android.http.Progress;
import com.calvodor.android.http.Result;
import com.calvodor.android.http.listener.HttpCallback;
import com.calvodor.multimediaservice.sdkbase.util.RKCloudLog;
import com.calvodor.serviceclient.RKServiceChatErrorCode;
import com.calvodor.serviceclient.entity.RKServiceChatBaseMessage.MSG_STATUS;
import com.calvodor.serviceclient.entity.RobotTextMessage;
import com.calvodor.serviceclient.interfaces.RKServiceChatRequestCallBack;

final class MmsSendCallback implements HttpCallback {
    private final RKServiceChatRequestCallBack callback;
    private final RobotTextMessage message;
    final RequestManager manager;

    MmsSendCallback(RequestManager manager, RobotTextMessage message, RKServiceChatRequestCallBack callback) {
        this.manager = manager;
        this.message = message;
        this.callback = callback;
    }
    
    @Override
    public void onThreadResponse(Result result) {
        RKCloudLog.d(RequestManager.TAG, "realSendMmsToRobot--onThreadResponse--opCode="+result.getResultCode());
        // Result code 0 is the only success; the caller gets onSuccess with a null payload.
        if (result.getResultCode() == 0) {
            message.setStatus(MSG_STATUS.SEND_SENDED);
            callback.onSuccess(null);
        } else {
            message.setStatus(MSG_STATUS.SEND_FAILED);

            // Mapping: 1 gives 2, 9999 gives 3, 2001 to 2003 pass through unchanged, and any other
            // code falls back to 1. Example: 2002 is reported as 2002, 500 as 1.
            int ret = 1;
            switch (result.getResultCode()) {
                case 1:
                    ret = 2;
                    break;
                case 9999:
                    ret = 3;
                    break;
                case RKServiceChatErrorCode.CHAT_MMS_SEND_FAILED:
                    ret = RKServiceChatErrorCode.CHAT_MMS_SEND_FAILED;
                    break;
                case RKServiceChatErrorCode.CHAT_MMS_SIZE_EXCEED_LIMIT:
                    ret = RKServiceChatErrorCode.CHAT_MMS_SIZE_EXCEED_LIMIT;
                    break;
                case RKServiceChatErrorCode.CHAT_MMS_NOTEXIST:
                    ret = RKServiceChatErrorCode.CHAT_MMS_NOTEXIST;
                    break;
            }
            
            callback.onFailed(ret);
        }

        // The merge runs after the caller's callback, on both success and failure. There is no
        // break, so every entry with the same serial number is updated with copyData.
        boolean isAdd = false;
        if (RequestManager.messageList != null && RequestManager.messageList.size() != 0) {
            for (int index = 0; index < RequestManager.messageList.size(); index++) {
                if (RequestManager.messageList.get(index).getMsgSerialNum().equals(message.getMsgSerialNum())) {
                    RequestManager.messageList.get(index).copyData(message);
                    isAdd = true;
                }
            }
        }
        
        // 如果找不到信息则增加到消息列表中
        if(!isAdd) {
            // Appended when no entry matched, including when the list is empty.
            RequestManager.messageList.add(message);
        }
    }

    @Override
    public void onThreadProgress(Progress progress) {
        int pro = progress.getProgress();
        // 100 or more is reported as 99, so progress never signals completion; completion comes
        // through onSuccess or onFailed. Example: 42 stays 42, 100 becomes 99.
        if(progress.getProgress() >= 100){
        	pro = 99;
        }
        callback.onProgress(pro);
    }
}
