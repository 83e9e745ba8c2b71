/*
 * Stand-in for the outside HTTP library (com.calvodor.android.http), which can't be had:
 * the progress of an upload or a download, in percent.
 */
package com.calvodor.android.http;

public class Progress {

    private final int progress;

    Progress(long done, long total) {
        progress = total > 0 ? (int) (done * 100 / total) : 0;
    }

    public int getProgress() {
        return progress;
    }
}
