package com.calvodor.serviceclient.interfaces;

/**
 * Generic request callback; E is the result type passed to onSuccess, progress is reported in
 * percent.
 */
public interface RKServiceChatRequestCallBack<E>
{
    /**
     * 请求成功
     */
    void onSuccess(E resultInfo);

    /**
     * 请求进度
     *
     * @param progress 单位：百分比
     */
    void onProgress(int progress);

    /**
     * 请求失败
     *
     * @param errorCode 错误码
     */
    void onFailed(int errorCode);
}
