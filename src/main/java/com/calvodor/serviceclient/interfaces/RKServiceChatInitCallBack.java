package com.calvodor.serviceclient.interfaces;

/**
 * Callback for initialisation: one of onSuccess or onFail reports how initialisation ended.
 */
public interface RKServiceChatInitCallBack
{
    /**
     * 初始化成功
     */
    void onSuccess();

    /**
     * 初始化失败
     *
     * @param errorCode 错误码
     * @param errorDesc 错误信息描述
     */
    void onFail(int errorCode, String errorDesc);
}
