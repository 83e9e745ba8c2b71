package com.calvodor.serviceclient;

import com.calvodor.serviceclient.interfaces.RKServiceChatInitCallBack;
import com.calvodor.serviceclient.interfaces.RKServiceChatRequestCallBack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Takes one SDK callback, init or request, and waits for it with a timeout. */
public class Waiter<E> implements RKServiceChatRequestCallBack<E>, RKServiceChatInitCallBack {

    private final CountDownLatch done = new CountDownLatch(1);
    public volatile E result;
    public volatile int failed = -1;
    public final List<Integer> progress = new CopyOnWriteArrayList<Integer>();

    public void onSuccess(E resultInfo) {
        result = resultInfo;
        done.countDown();
    }

    public void onSuccess() {
        done.countDown();
    }

    public void onProgress(int percent) {
        progress.add(percent);
    }

    public void onFailed(int errorCode) {
        failed = errorCode;
        done.countDown();
    }

    public void onFail(int errorCode, String errorDesc) {
        onFailed(errorCode);
    }

    /** Waits for the answer and returns the error code, -1 on success. */
    public int await(String step) throws InterruptedException {
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError(step + ": no answer within 10 s");
        }
        return failed;
    }

    /** Waits for the answer and fails unless it is a success. */
    public Waiter<E> succeeds(String step) throws InterruptedException {
        if (await(step) != -1) {
            throw new AssertionError(step + ": failed with code " + failed);
        }
        return this;
    }
}
