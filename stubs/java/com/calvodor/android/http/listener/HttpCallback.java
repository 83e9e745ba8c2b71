/*
 * Stand-in for the outside HTTP library (com.calvodor.android.http), which can't be had:
 * only the members that the SDK calls. Called on the worker thread that ran the request.
 */
package com.calvodor.android.http.listener;

import com.calvodor.android.http.Progress;
import com.calvodor.android.http.Result;

public interface HttpCallback {

    void onThreadResponse(Result result);

    void onThreadProgress(Progress progress);
}
