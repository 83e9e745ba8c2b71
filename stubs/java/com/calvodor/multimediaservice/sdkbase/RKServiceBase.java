/*
 * Stand-in for the outside base SDK (com.calvodor.multimediaservice.sdkbase), which can't be
 * had: login, hosts, request dispatch and push delivery, over real HTTP.
 *
 * Wire format, which the server stand-in follows:
 * - every API answer is a JSON object whose result code is "code" (0 is success);
 * - login: POST /sdk/login.do with key, anonymous ("1" or "0") and, for a named user, uid;
 *   the answer holds uid, token, mmsmaxsize (bytes), audiomaxduration (seconds) and the
 *   enterprise's fields, and is handed to InitCallBack.onSuccess as it is;
 * - every API request after it carries uid and token;
 * - push poll: POST /sdk/getPush.do answers the customer's pending messages as "msgs" (a
 *   JSON array) and clears them on the server.
 */
package com.calvodor.multimediaservice.sdkbase;

import android.content.Context;

import com.calvodor.android.http.Request;
import com.calvodor.android.http.Result;
import com.calvodor.multimediaservice.sdkbase.interfaces.InitCallBack;
import com.calvodor.multimediaservice.sdkbase.util.RKCloudLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RKServiceBase {

    private static final String TAG = RKServiceBase.class.getSimpleName();
    private static final long POLL_INTERVAL_MS = 200;
    private static final RKServiceBase INSTANCE = new RKServiceBase();

    /** Receives the pushed messages of one poll. */
    public interface MessageCallBack {
        void onMessageReceive(List<JSONObject> messages);
    }

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Map<Integer, List<MessageCallBack>> messageCallBacks = new ConcurrentHashMap<Integer, List<MessageCallBack>>();
    private String rootHost;
    private volatile String uid;
    private volatile String token;
    private volatile boolean initSuccess;
    private long mediaMmsMaxSize;
    private int audioMmsMaxDuration;
    private Thread poller;

    public static RKServiceBase getInstance() {
        return INSTANCE;
    }

    public void setRootHost(String host, int port) {
        rootHost = host + ":" + port;
    }

    public String getAPIHost() {
        return rootHost;
    }

    public String getFileServerHost() {
        return rootHost;
    }

    public void initCustomerWithEnterpriseKey(Context context, String key, boolean anonymous, String userId, final InitCallBack callBack) {
        final Request request = new Request(0, rootHost, "/sdk/login.do");
        request.params.put("key", key);
        request.params.put("anonymous", anonymous ? "1" : "0");
        if (!anonymous) {
            request.params.put("uid", userId);
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                Result result = request.execute();
                if (result.getResultCode() != 0) {
                    callBack.onFail(result.getResultCode(), result.getJsonResult() == null ? "" : result.getJsonResult().optString("msg"));
                    return;
                }
                JSONObject json = result.getJsonResult();
                uid = json.optString("uid");
                token = json.optString("token");
                mediaMmsMaxSize = json.optLong("mmsmaxsize");
                audioMmsMaxDuration = json.optInt("audiomaxduration");
                initSuccess = true;
                startPoll();
                callBack.onSuccess(json.toString());
            }
        });
    }

    public String getUid() {
        return uid;
    }

    public boolean isSDKInitSuccess() {
        return initSuccess;
    }

    public long getMediaMmsMaxSize() {
        return mediaMmsMaxSize;
    }

    public int getAudioMmsMaxDuration() {
        return audioMmsMaxDuration;
    }

    public void setDebugMode(boolean isDebugMode) {
        RKCloudLog.setDebugMode(isDebugMode);
    }

    /** Runs the request on the worker thread and hands its result to its callback. */
    public void doRequest(final Request request) {
        if (request.requestType != Request.RequestType.FILE) {
            request.params.put("uid", String.valueOf(uid));
            request.params.put("token", String.valueOf(token));
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                Result result = request.execute();
                if (request.mHttpCallback != null) {
                    request.mHttpCallback.onThreadResponse(result);
                }
            }
        });
    }

    public void addMessageCallBack(int key, MessageCallBack callBack) {
        if (!messageCallBacks.containsKey(key)) {
            messageCallBacks.put(key, new CopyOnWriteArrayList<MessageCallBack>());
        }
        if (!messageCallBacks.get(key).contains(callBack)) {
            messageCallBacks.get(key).add(callBack);
        }
    }

    public void removeMessageCallBack(int key, MessageCallBack callBack) {
        if (messageCallBacks.containsKey(key)) {
            messageCallBacks.get(key).remove(callBack);
        }
    }

    /** Stops the poll and forgets the login. */
    public synchronized void unInit() {
        initSuccess = false;
        uid = null;
        token = null;
        if (poller != null) {
            poller.interrupt();
            poller = null;
        }
    }

    private synchronized void startPoll() {
        if (poller != null) {
            poller.interrupt();
        }
        final String pollUid = uid;
        final String pollToken = token;
        poller = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    List<MessageCallBack> callBacks = messageCallBacks.get(1);
                    // Nothing is fetched until a callback is registered, so the server keeps
                    // what arrives before that.
                    if (callBacks != null && !callBacks.isEmpty()) {
                        poll(pollUid, pollToken, callBacks);
                    }
                    try {
                        Thread.sleep(POLL_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "rkservice-push-poll");
        poller.setDaemon(true);
        poller.start();
    }

    private void poll(String pollUid, String pollToken, List<MessageCallBack> callBacks) {
        Request request = new Request(0, rootHost, "/sdk/getPush.do");
        request.params.put("uid", pollUid);
        request.params.put("token", pollToken);
        Result result = request.execute();
        JSONArray array = result.getResultCode() == 0 ? result.getJsonResult().optJSONArray("msgs") : null;
        if (array == null || array.length() == 0) {
            return;
        }
        List<JSONObject> messages = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            messages.add(array.optJSONObject(i));
        }
        RKCloudLog.d(TAG, "poll--received " + messages.size() + " messages");
        for (MessageCallBack callBack : callBacks) {
            callBack.onMessageReceive(messages);
        }
    }
}
