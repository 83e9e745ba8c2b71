/*
 * Stand-in for the outside base SDK (com.calvodor.multimediaservice.sdkbase), which can't be
 * had: how a login ends, with the server's JSON result or its error code.
 */
package com.calvodor.multimediaservice.sdkbase.interfaces;

public interface InitCallBack {

    void onSuccess(String jsonResult);

    void onFail(int errorCode, String message);
}
