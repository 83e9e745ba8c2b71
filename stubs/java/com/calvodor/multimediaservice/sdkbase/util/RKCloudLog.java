/*
 * Stand-in for the outside base SDK (com.calvodor.multimediaservice.sdkbase), which can't be
 * had: its log, through android.util.Log; debug lines only in debug mode.
 */
package com.calvodor.multimediaservice.sdkbase.util;

import android.util.Log;

public class RKCloudLog {

    private static boolean debugMode = false;

    public static void setDebugMode(boolean isDebugMode) {
        debugMode = isDebugMode;
    }

    public static void d(String tag, String msg) {
        if (debugMode) {
            Log.d(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
