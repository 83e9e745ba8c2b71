/*
 * Stand-in for the outside HTTP library (com.calvodor.android.http), which can't be had:
 * the outcome of a request. The code is the server's "code" field; a FILE request gives 0
 * when its body was saved.
 */
package com.calvodor.android.http;

import org.json.JSONObject;

public class Result {

    /** The request could not be made or its answer was not understood. */
    public static final int FAILED = 9999;

    private final int resultCode;
    private final JSONObject jsonResult;

    Result(int resultCode, JSONObject jsonResult) {
        this.resultCode = resultCode;
        this.jsonResult = jsonResult;
    }

    public int getResultCode() {
        return resultCode;
    }

    public JSONObject getJsonResult() {
        return jsonResult;
    }
}
