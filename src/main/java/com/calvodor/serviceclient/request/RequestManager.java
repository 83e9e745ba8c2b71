/*
 * Keeps one customer-service chat session for the client SDK: the current session id, the current
 * agent, every agent seen so far and the in-memory message list, all in static fields shared by
 * one singleton. Each public request builds a Request, hands it to RKServiceBase.doRequest, and
 * its HttpCallback updates that shared state before reporting to the caller's callback and to the
 * single registered RKServiceChatReceivedMsgCallBack. Pushed messages come in through
 * onMessageReceive and processReceivedMsgs, which build typed message objects, drop duplicates by
 * serial number and queue image thumbnails. Agent avatars and media files are downloaded into
 * folders under the per-user chat directory. initialize(Context) must run before init(), which
 * registers for pushes and creates the collections; release() unregisters and empties the session
 * state.
 */
package com.calvodor.serviceclient.request;

import android.content.Context;
import android.text.TextUtils;

import com.calvodor.android.http.Progress;
import com.calvodor.android.http.Request;
import com.calvodor.android.http.Result;
import com.calvodor.android.http.listener.HttpCallback;
import com.calvodor.multimediaservice.sdkbase.RKServiceBase;
import com.calvodor.multimediaservice.sdkbase.util.RKCloudLog;
import com.calvodor.serviceclient.RKServiceChat;
import com.calvodor.serviceclient.RKServiceChatErrorCode;
import com.calvodor.serviceclient.RKServiceChatMessageManager;
import com.calvodor.serviceclient.entity.AudioMessage;
import com.calvodor.serviceclient.entity.BlackListMessage;
import com.calvodor.serviceclient.entity.EvaluateMessage;
import com.calvodor.serviceclient.entity.FileMessage;
import com.calvodor.serviceclient.entity.ImageMessage;
import com.calvodor.serviceclient.entity.LeaveMessage;
import com.calvodor.serviceclient.entity.RKServiceChatBaseMessage;
import com.calvodor.serviceclient.entity.RKServiceChatBaseMessage.MSG_STATUS;
import com.calvodor.serviceclient.entity.RKServiceChatService;
import com.calvodor.serviceclient.entity.RKServiceChatSession;
import com.calvodor.serviceclient.entity.RobotTextMessage;
import com.calvodor.serviceclient.entity.RobotToAgentMessage;
import com.calvodor.serviceclient.entity.TextMessage;
import com.calvodor.serviceclient.entity.TimeOutMessage;
import com.calvodor.serviceclient.entity.TransforMessage;
import com.calvodor.serviceclient.entity.WaitMessage;
import com.calvodor.serviceclient.entity.WelcomeMessage;
import com.calvodor.serviceclient.interfaces.RKServiceChatReceivedMsgCallBack;
import com.calvodor.serviceclient.interfaces.RKServiceChatRequestCallBack;
import com.calvodor.serviceclient.storage.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理发送给服务器的数据请求
 */
public class RequestManager extends RKServiceChatMessageManager implements RKServiceBase.MessageCallBack {

	static final String TAG = RequestManager.class.getSimpleName();
	/**
	 * Folder name placed between the storage root and the package name in every chat path built
	 * below.
	 */
	public static final String appDir = "com.rongkeservice.sdk.client";
	public static final String TEMP_DIR = String.format("%s/temp/", appDir);
	/**
	 * Application context stored by initialize; init and getUserChatDir read its package name to
	 * build the chat folder.
	 */
	private static Context context;

	/**
	 * Created eagerly, so getManager and getInstance both return this one object, typed
	 * differently.
	 */
	private static RequestManager INSTANCE = new RequestManager();
	
	public static RKServiceChatMessageManager getManager(){
		return INSTANCE;
	}
	
	public static RequestManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Nothing is set up here; the collections stay null until init runs.
	 */
	private RequestManager() {
	}
	
	/**
	 * Must follow initialize(Context): context is dereferenced directly, so with it still null
	 * getPackageName throws NullPointerException.
	 */
	public final void init(){
		// Registers under key 1 so pushed messages reach onMessageReceive; release removes the
		// same key.
		RKServiceBase.getInstance().addMessageCallBack(1, this);
		String packageName = context.getPackageName();
	
		// With storage root S and package P the folder becomes S/<appDir>/P/chat/; an empty
		// package name drops the P level.
		if (TextUtils.isEmpty(packageName)) {
			chatDir = String.format("%s/%s/chat/",
					FileUtils.getStorageDir(), appDir);
		} else {
			chatDir = String.format("%s/%s/%s/chat/",
					FileUtils.getStorageDir(), appDir, packageName);
		}
		
		RKCloudLog.w(TAG, "RKServiceChatMessageManager new");
		// Every init replaces these collections, so a second init drops the loaded messages, known
		// agents and download bookkeeping.
		messageList = new ArrayList<RKServiceChatBaseMessage>();
		currSession = new RKServiceChatSession();
		currService = new RKServiceChatService();
		
		// Both maps hold message serial number to download start time in milliseconds;
		// downThumbImage and downMediaFile refuse a repeat within two minutes of that time.
		thumbDownloading = new HashMap<String, Long>();
		mediaDownloading = new HashMap<String, Long>();
		serviceList = new ArrayList<RKServiceChatService>();
	}

	/**
	 * Agent (or robot) of the current session; allocation, pushes and robot info overwrite its
	 * fields in place instead of replacing the object, so a reference from getCurrServiceInfo
	 * stays current until release.
	 */
	private static RKServiceChatService currService;
	/**
	 * Its session id is sent as "chatid" by allocation retries, history, wait count, sends,
	 * evaluation and logout.
	 */
	private static RKServiceChatSession currSession;

	/**
	 * The one receiver for new messages and change notices; allocation, avatar downloads and
	 * pushes call it, so it must be registered before those run.
	 */
	private static RKServiceChatReceivedMsgCallBack callBack;
	/**
	 * Conversation ordered oldest first: history is inserted at index 0, sent and pushed messages
	 * are appended at the end.
	 */
	static List<RKServiceChatBaseMessage> messageList;
	/**
	 * Smallest "sl" value seen in a history response; 0 means no history has been read yet.
	 */
	private static long lastSeq = 0;
	/**
	 * Every agent met so far, matched by service id, carrying avatar paths so a downloaded avatar
	 * can be reused instead of fetched again.
	 */
	private static List<RKServiceChatService> serviceList;

	private static Map<String, Long> thumbDownloading;
	private static Map<String, Long> mediaDownloading;
	/**
	 * Set by init; while it is still null getUserChatDir builds the same path itself.
	 */
	private static String chatDir;
	/**
	 * Lets custAllotAgent skip a second allocation once a welcome is already shown; release clears
	 * it and the next allocation sets it again.
	 */
	private static boolean allotFlag = true;

	/**
	 * Per-user folder: chat folder plus uid, e.g. chat dir "S/<appDir>/P/chat/" and uid "u1" give
	 * "S/<appDir>/P/chat/u1/"; an empty uid uses "tempuser".
	 */
	public static String getUserChatDir() {
		String uid = RKServiceChat.getUid();
		if (TextUtils.isEmpty(uid)) {
			uid = "tempuser";
		}
		String dir = chatDir;
		// Before init the path is rebuilt from context, and without the package level when context
		// is also null.
		if (dir == null) {
			String packageName = null;
			if (context != null) {
				packageName = context.getPackageName();
			}

			if (TextUtils.isEmpty(packageName)) {
				dir = String.format("%s/%s/chat/",
						FileUtils.getStorageDir(), appDir);
			} else {
				dir = String.format("%s/%s/%s/chat/",
						FileUtils.getStorageDir(), appDir, packageName);
			}
		}

		return String.format("%s%s/", dir, uid);
	}

	/** Where a user's media copies go: the per-user chat folder. */
	public static String getRootPath() {
		return getUserChatDir();
	}

	/**
	 * Unregisters from pushes and resets session, agent, messages and agent list; callBack,
	 * chatDir and the two download maps are kept.
	 */
	public final void release() {
		RKServiceBase.getInstance().removeMessageCallBack(1, this);

		currService = new RKServiceChatService();
		currSession = new RKServiceChatSession();
		messageList = new ArrayList<RKServiceChatBaseMessage>();
		serviceList = new ArrayList<RKServiceChatService>();
		lastSeq = 0;
		allotFlag = false;
	}
	

	@Override
	public void registerRKServiceChatReceivedMsgCallBack(
			RKServiceChatReceivedMsgCallBack callBack) {
		// Static field, so registering again replaces the earlier receiver.
		RequestManager.callBack = callBack;

	}
	
	@Override
	public void onMessageReceive(List<JSONObject> messages) {
		// A null or empty batch is ignored before reaching the synchronized processing.
		if(null != messages && messages.size() > 0){
			processReceivedMsgs(messages);
		}
	}

	@Override
	public int getTextMaxLength() {
		// Fixed limit in this class, while the audio duration and media size limits below come
		// from RKServiceBase.
		return 1024;
	}

	@Override
	public int getAudioMaxDuration() {
		return RKServiceBase.getInstance().getAudioMmsMaxDuration();
	}

	@Override
	public long getMediaMmsMaxSize() {
		return RKServiceBase.getInstance().getMediaMmsMaxSize();
	}
	
	@Override
	public String getCurrSessionId() {
		return currSession.getSessionId();
	}
	
	@Override
	public String getCurrSessionName() {
		// Falls back to the enterprise name whenever the session has no name, e.g. while waiting
		// in the queue after result 3003.
		if (currSession != null) {
			if (TextUtils.isEmpty(currSession.getSessionName())) {
				return RKServiceChat.getEntName();
			} else {
				return currSession.getSessionName();
			}
		} else {
			return RKServiceChat.getEntName();
		}
	}

	@Override
	public RKServiceChatService getCurrServiceInfo() {
		return currService;
	}

	@Override
	public List<RKServiceChatBaseMessage> getCurrMessageList() {
		return messageList;
	}

	@Override
	public RKServiceChatBaseMessage getLastMsg() {
		// The newest message, since new messages are appended at the end; null for an empty or
		// uninitialised list.
		if (messageList != null && messageList.size() != 0) {
			return messageList.get(messageList.size() - 1);
		}

		return null;
	}

	@Override
	public List<RKServiceChatBaseMessage> getCurrMessageListByType(String type) {
		List<RKServiceChatBaseMessage> list = new ArrayList<RKServiceChatBaseMessage>();
		// Returns an empty list while the SDK is not initialised; type must not be null because
		// equals is called on it.
		if (!RKServiceBase.getInstance().isSDKInitSuccess()) {
			return list;
		}

		if (messageList != null && messageList.size() != 0) {
			for (RKServiceChatBaseMessage msg : messageList) {
				if (type.equals(msg.getType())) {
					list.add(msg);
				}
			}
			return list;
		} else {
			return list;
		}
	}

	/**
	 * 请求服务分配
	 * 
	 * @param chatId
	 *            会话id，可为空
	 * @param callback
	 *            请求回调
	 */
	@Override
	public void custAllotAgent(String chatId,final RKServiceChatRequestCallBack callback) {
		RKCloudLog.d(TAG, "custAllotAgent--begin");
		
		// Allocation runs only when no fixed agent id is set (0) or a group id is given; a fixed
		// agent without a group only logs and returns without calling the callback.
		if (RKServiceChat.getAgentId() == 0 || RKServiceChat.getGroupId() != 0) {

			if (!RKServiceBase.getInstance().isSDKInitSuccess()) {
				callback.onFailed(4);
				RKCloudLog.d(TAG, "custAllotAgent--end");
				return;
			}

			// Already allocated: the last message is a welcome and the chat is not in robot mode,
			// so it returns without calling the callback.
			if(allotFlag && getLastMsg() instanceof WelcomeMessage && !RKServiceChat.isRobot()){
				RKCloudLog.d(TAG, "custAllotAgent--end reason:already allot agent");
				return;
			}
			
			allotFlag = true;
			
			// Start time for the elapsed-time log written when the response arrives.
			final long t = System.currentTimeMillis();
			final Request request = new Request(RequestType.TYPE_CUST_ALLOT_AGENT,
					RKServiceBase.getInstance().getAPIHost(), "/mcs/custAllotAgent.do");
			// Ids are sent as decimal strings, e.g. group 0 and agent 0 give "0" and "0".
			request.params.put("groupid", RKServiceChat.getGroupId() + "");
			request.params.put("agentid", RKServiceChat.getAgentId() + "");
			
			// chatid is sent only when given, letting the server resume that session.
			if(!TextUtils.isEmpty(chatId)){
				request.params.put("chatid", chatId);
			}
			
			request.mHttpCallback = new HttpCallback() {
				@Override
				public void onThreadResponse(Result result) {
					// Any response, success or failure, sets the flag again.
					allotFlag = true;
					int resultCode = result.getResultCode();
					RKCloudLog.d(TAG, "custAllotAgent()--onThreadResponse--opCode="
									+ resultCode);
					
					// Result 0: the agent from the response is copied field by field into
					// currService and the session takes the returned chatid, named after the
					// agent.
					if (resultCode == 0) {

						try {
							JSONObject json = result.getJsonResult();
							// Separate object for the agent list; its local thumb path stays empty
							// until an avatar download fills it.
							RKServiceChatService service = new RKServiceChatService();
							service.setServiceId(json.optInt("agentid"));
							service.setServiceName(json.optString("nick"));
							service.setServiceThumbDfsPath(json
									.optString("avatar"));
							service.setServiceThumbPath("");
							currService.setServiceId(service.getServiceId());
							currService.setServiceName(service
									.getServiceName());
							currService.setServiceThumbDfsPath(service
									.getServiceThumbDfsPath());
							currService.setServiceThumbPath(service
									.getServiceThumbPath());
							currSession.setSessionId(json.optString("chatid"));
							currSession.setSessionName(currService
									.getServiceName());
							// The receiver hears of the new agent before the agent list and
							// avatars are reconciled.
							callBack.onServiceHasChanged();
							// An agent not listed yet is appended first and then matched in the same
							// loop. The newly added entry always matches itself, so at least one
							// avatar comparison happens per allocation.
							if(null != serviceList){
								RKCloudLog.e("mServiceList", "servicelist = "+serviceList);
								boolean flag = false;
								for (RKServiceChatService listed : serviceList) {
									if (listed.getServiceId() == service.getServiceId()) {
										flag = true;
									}
								}
								if (!flag) {
									serviceList.add(service);
								}
								for (int i = 0; i < serviceList.size(); i++) {
									if (serviceList.get(i).getServiceId() == service
											.getServiceId()) {
										serviceList.get(i).setServiceName(
												service.getServiceName());
										// Three cases for the matching entry: a changed avatar
										// path downloads the fresh object, an unchanged path with
										// a local file reuses that file for both objects, and
										// otherwise the listed entry is downloaded.
										if (!serviceList
												.get(i)
												.getServiceThumbDfsPath()
												.equals(service
														.getServiceThumbDfsPath())) {
											downServiceAvatar(service);
										} else if (!TextUtils.isEmpty(serviceList
												.get(i).getServiceThumbPath())) {
											service.setServiceThumbPath(serviceList
													.get(i)
													.getServiceThumbPath());
											currService
													.setServiceThumbPath(serviceList
															.get(i)
															.getServiceThumbPath());
										} else {
											downServiceAvatar(serviceList.get(i));
										}
									} else if (TextUtils.isEmpty(serviceList.get(i).getServiceThumbPath())) {
										// Another listed agent is fetched only while it has no avatar.
										downServiceAvatar(serviceList.get(i));
									}
								}
							}
							// Collects the messages reported to the receiver; each is also
							// appended to messageList.
							List<RKServiceChatBaseMessage> list = new ArrayList<RKServiceChatBaseMessage>();
							// In robot mode a fixed hand-off text message is placed before the
							// welcome.
							if (RKServiceChat.isRobot()) {
								RobotToAgentMessage msg = RobotToAgentMessage.buildMsg("转接至人工客服");
								list.add(msg);
								messageList.add(msg);
							}

							// The agent status is set before the welcome or wait message is built, on
							// each path that leaves robot mode.
							RKServiceChat.setStatus(RKServiceChat.AGENT);
							// Welcome for the new session built with time value 0L; a null result
							// is left out of both lists.
							WelcomeMessage welcome = WelcomeMessage.buildMsg(
									getCurrSessionId(), String.valueOf(currService
											.getServiceId()), service,0L);
							if(welcome != null){
								list.add(welcome);
								messageList.add(welcome);
							}
							// The receiver gets the new messages before the caller's
							// onSuccess(null).
							callBack.onReceivedMsgs(list);
							callback.onSuccess(null);
						} catch (Exception e) {
							e.printStackTrace();
							callback.onFailed(1);
						}
						
					} else {
						// Result codes map to caller codes: 1 becomes 2, 9999 becomes 3, listed
						// server codes become named error codes, anything else stays 1; e.g. 3004
						// gives AGENT_FULL.
						int errorCode = 1;
						if (resultCode == 1) {
							errorCode = 2;
						} else if (resultCode == 3003) {
							// Queued: the session takes the returned chatid but an empty name, so
							// getCurrSessionName shows the enterprise name.
							errorCode = RKServiceChatErrorCode.AGENT_WAIT;
							try {
								JSONObject json = result.getJsonResult();
								currSession.setSessionId(json.optString("chatid"));
								currSession.setSessionName("");
								List<RKServiceChatBaseMessage> list = new ArrayList<RKServiceChatBaseMessage>();
								// When the last message is already a wait message only its count
								// changes and the receiver is not called; otherwise a new wait
								// message is reported.
								if (null != messageList && messageList.size() != 0) {
									if (messageList.get(messageList.size() - 1) instanceof WaitMessage) {
										((WaitMessage) messageList.get(messageList
												.size() - 1)).setWaitNum(json
												.optInt("waitnum"));
									} else {
										if (RKServiceChat.isRobot()) {
											RobotToAgentMessage msg = RobotToAgentMessage.buildMsg("转接至人工客服");
											list.add(msg);
											messageList.add(msg);
										}

										RKServiceChat.setStatus(RKServiceChat.AGENT);
										WaitMessage wait = WaitMessage
												.buildMsg(json);
										if (wait != null) {
											list.add(wait);
											messageList.add(wait);
											callBack.onReceivedMsgs(list);
										}
									}

								} else {
									// An empty message list gets only the wait message, without
									// the hand-off text or the status change.
									WaitMessage wait = WaitMessage.buildMsg(json);
									if (wait != null) {
										list.add(wait);
										messageList.add(wait);
										callBack.onReceivedMsgs(list);
									}
								}
							} catch (Exception e) {
								// A failure here is only printed; onFailed(AGENT_WAIT) is still
								// reported below.
								e.printStackTrace();
							}

						} else if (resultCode == 3004) {
							errorCode = RKServiceChatErrorCode.AGENT_FULL;
						} else if (resultCode == 3005) {
							errorCode = RKServiceChatErrorCode.CHAT_AGENT_REFUSED;
						} else if (resultCode == 3006) {
							errorCode = RKServiceChatErrorCode.AGENT_OFFLINE;
						} else if (resultCode == 3007) {
							errorCode = RKServiceChatErrorCode.ILLEGAL_ENTERPRISE_KEY;
						} else if (resultCode == 3008) {
							errorCode = RKServiceChatErrorCode.AGENT_USER_EXIST;
						} else if (resultCode == 3010) {
							errorCode = RKServiceChatErrorCode.AGENT_BLACK;
						} else if (resultCode == 3013) {
							// Result 3013 restores an existing session: state is updated as on
							// success, but the caller learns of it through onFailed with
							// CHAT_RESTORE_SUCCESS.
							JSONObject json = result.getJsonResult();
							RKServiceChatService service = new RKServiceChatService();
							service.setServiceId(json.optInt("agentid"));
							service.setServiceName(json.optString("nick"));
							service.setServiceThumbDfsPath(json.optString("avatar"));
							service.setServiceThumbPath("");
							currService.setServiceId(service.getServiceId());
							currService.setServiceName(service.getServiceName());
							currService.setServiceThumbDfsPath(service.getServiceThumbDfsPath());
							currService.setServiceThumbPath(service.getServiceThumbPath());
							currSession.setSessionId(json.optString("chatid"));
							currSession.setSessionName(currService.getServiceName());
							errorCode = RKServiceChatErrorCode.CHAT_RESTORE_SUCCESS;
							// Unlike the success path, an agent not yet listed is added and its
							// avatar downloaded directly, without the second matching pass.
							boolean flag = false;
							if(null != serviceList && serviceList.size() != 0){
								int size = serviceList.size();
								for (int i = 0; i < size; i++) {
									if (serviceList.get(i).getServiceId() == currService.getServiceId()) {
										flag = true;
										serviceList.get(i).setServiceName(
												service.getServiceName());
										if (serviceList
												.get(i)
												.getServiceThumbDfsPath()
												.equals(service
														.getServiceThumbDfsPath())) {
											if (TextUtils.isEmpty(serviceList
													.get(i).getServiceThumbPath())) {
												downServiceAvatar(serviceList.get(i));
											} else {
												service.setServiceThumbPath(serviceList
														.get(i)
														.getServiceThumbPath());
												currService
														.setServiceThumbPath(serviceList
																.get(i)
																.getServiceThumbPath());
											}
										} else {
											downServiceAvatar(service);
										}
									}
								}
							}
							if(!flag){
								serviceList.add(service);
								downServiceAvatar(service);
							}
							
							List<RKServiceChatBaseMessage> list = new ArrayList<RKServiceChatBaseMessage>();
							if (RKServiceChat.isRobot()) {
								RobotToAgentMessage msg = RobotToAgentMessage.buildMsg("转接至人工客服");
								list.add(msg);
								messageList.add(msg);
							}

							RKServiceChat.setStatus(RKServiceChat.AGENT);
							WelcomeMessage welcome = WelcomeMessage.buildMsg(
									getCurrSessionId(), String.valueOf(currService
											.getServiceId()), service,0L);
							if(welcome != null){
								list.add(welcome);
								messageList.add(welcome);
							}
							// Messages are reported here, but no onServiceHasChanged is sent on
							// this path.
							callBack.onReceivedMsgs(list);
						} else if (resultCode == 9999) {
							errorCode = 3;
						}
						// Each non-zero result, queued and restored ones included, ends with
						// onFailed.
						callback.onFailed(errorCode);
					}

					RKCloudLog.d(TAG,String.format("custAllotAgent--response time=%dms",
									System.currentTimeMillis() - t));
				}

				@Override
				public void onThreadProgress(Progress progress) {
				}
			};
			RKServiceBase.getInstance().doRequest(request);
			RKCloudLog.d(TAG, "custAllotAgent--end");
		}else {
			RKCloudLog.d(TAG, "custAllotAgent--end reason:some param error");
			return;
		}
	}

	/**
	 * First attempt; a failed download is retried once by the overload.
	 */
	private void downServiceAvatar(final RKServiceChatService serviceInfo) {
		downServiceAvatar(serviceInfo, false);
	}

	/**
	 * @param retry
	 *            是否为重新下载，重新下载失败时不再下载
	 */
	private void downServiceAvatar(final RKServiceChatService serviceInfo, final boolean retry) {
		RKCloudLog.d(TAG, "downServiceAvatar--begin");

		String dfsThumbPath = serviceInfo.getServiceThumbDfsPath();
		if (TextUtils.isEmpty(dfsThumbPath)) {
			RKCloudLog.d(TAG, "downServiceAvatar--end reason:some param error");
			return;
		}

		// Avatar file named by service id, e.g. id 42 gives "<user dir>avatars/42.png"; an earlier
		// file there is deleted first, so none exists until this download succeeds.
		final String path = String.format("%s%s/%s%s", getUserChatDir(),
				"avatars", serviceInfo.getServiceId(),
				".png");
		if (new File(path).exists())
			new File(path).delete();

		final long t = System.currentTimeMillis();
		// The server-side path is appended to the file server host over plain http.
		String thumbUrl = String.format("http://%s/%s", RKServiceBase
				.getInstance().getFileServerHost(),
				serviceInfo.getServiceThumbDfsPath());

		final Request request = new Request(RequestType.TYPE_DOWN_THUMB_IMAGE, thumbUrl);
		// FILE requests write the response body to filePath instead of parsing it.
		request.requestType = Request.RequestType.FILE;
		request.filePath = path;
		request.mHttpCallback = new HttpCallback() {
			@Override
			public void onThreadResponse(Result result) {
				int resultCode = result.getResultCode();
				RKCloudLog.d(TAG, "downServiceAvatar--onThreadResponse--opCode="
								+ resultCode);
				// On success the path goes to each listed agent with this id, to the service info
				// of each message from that agent, and to currService when it is that agent.
				if (resultCode == 0) {
					for (int i = 0; i < serviceList.size(); i++) {
						if (serviceInfo.getServiceId() == serviceList.get(i)
								.getServiceId()) {
							serviceList.get(i).setServiceThumbPath(path);
							for (int j = 0; j < messageList.size(); j++) {
								if (messageList.get(j).getServiceId() == serviceInfo
										.getServiceId()) {
									messageList
											.get(j)
											.getServiceInfo()
											.setServiceThumbPath(path);
								}
							}
						}
					}
					if (currService.getServiceId() == serviceInfo
							.getServiceId()) {
						currService.setServiceThumbPath(path);
					}
					// Lets the UI redraw avatars after the path changes.
					callBack.onServiceHasChanged();
				} else if (!retry) {
					// 下载失败时重新下载一次
					downServiceAvatar(serviceInfo, true);
				}

				RKCloudLog.d(TAG, String.format(
						"downServiceAvatar--response time=%dms",
						System.currentTimeMillis() - t));
			}

			@Override
			public void onThreadProgress(Progress progress) {
			}
		};
		RKServiceBase.getInstance().doRequest(request);
		RKCloudLog.d(TAG, "downServiceAvatar--end");
	}

	/**
	 * 获取当前最近100条历史聊天消息
	 * 
	 * @param callback
	 *            请求回调
	 */
	@Override
	public void getHisMsg(final RKServiceChatRequestCallBack callback) {
		RKCloudLog.d(TAG, "getHisMsg--begin");

		final long t = System.currentTimeMillis();
		final Request request = new Request(RequestType.TYPE_GET_HIS_MSG,
				RKServiceBase.getInstance().getAPIHost(), "/mcs/getHisMessage.do");
		request.params.put("chatid", getCurrSessionId());
		request.params.put("sl", "0");
		request.params.put("lt", "100");
		request.mHttpCallback = new HttpCallback() {
			@Override
			public void onThreadResponse(Result result) {
				int resultCode = result.getResultCode();
				RKCloudLog.d(TAG, "getHisMsg()--onThreadResponse--opCode=" + resultCode);
				if (resultCode == 0) {
					try {
						// list collects messages not yet known; imageList collects images whose
						// thumbnail must still be fetched.
						List<RKServiceChatBaseMessage> list = new ArrayList<RKServiceChatBaseMessage>();
						List<RKServiceChatBaseMessage> imageList = new ArrayList<RKServiceChatBaseMessage>();
						JSONObject json = result.getJsonResult();
						// getJSONArray throws when "msglist" is missing, which ends in
						// onFailed(1).
						JSONArray array = json.getJSONArray("msglist");
						// This read only checks that the field exists. A response without "new"
						// throws a JSONException, the whole batch is dropped and the callback gets
						// failure code 1.
						json.getInt("new");
						if (array != null && array.length() > 0) {
							int length = array.length();
							RKCloudLog.d(TAG, "getHisMsg() sucess, message count="+ length);
							for (int i = 0; i < length; i++) {
								// The agent of each entry is the sender for received messages and
								// the destination for sent ones; any other direct value leaves the
								// id at its default.
								RKServiceChatService serviceInfo = new RKServiceChatService();
								JSONObject object = array.getJSONObject(i);
								if (RKServiceChatBaseMessage.DIRECTION_RECEIVE == object.getInt("direct")) {
									serviceInfo.setServiceId(object.getInt("sender"));
								} else if (RKServiceChatBaseMessage.DIRECTION_SEND == object.getInt("direct")) {
									serviceInfo.setServiceId(object.getInt("dest"));
								}

								// A known agent's entry is passed to copyData, and its avatar is
								// downloaded again when the local path is empty or the file no
								// longer exists.
								boolean flag = false;
								if (serviceList != null&& serviceList.size() != 0) {
									int size = serviceList.size();
									for (int j = 0; j < size; j++) {
										if (serviceList.get(j).getServiceId() == serviceInfo.getServiceId()) {
											flag = true;
											serviceInfo.copyData(serviceList.get(j));
											if(!TextUtils.isEmpty(serviceList.get(j).getServiceThumbDfsPath())){
												if(TextUtils.isEmpty(serviceList.get(j).getServiceThumbPath())){
													downServiceAvatar(serviceList.get(j));
												}else if(!TextUtils.isEmpty(serviceList.get(j).getServiceThumbPath())){
													File file = new File(serviceList.get(j).getServiceThumbPath());
													if(!file.exists()){
														downServiceAvatar(serviceList.get(j));
													}
												}
											}
										}
									}
								}
								
								// An agent not listed yet is added and its avatar download starts.
								if(!flag){
									serviceList.add(serviceInfo);
									downServiceAvatar(serviceInfo);
								}
								String type = object.getString("type");
								// lastSeq keeps the smallest "sl": entries with 50, 40, 45 leave
								// it at 50, then 40, then 40.
								long newSeq = object.getLong("sl");
								if (lastSeq == 0) {
									lastSeq = newSeq;
								} else if (newSeq < lastSeq) {
									lastSeq = newSeq;
								}
								RKServiceChatBaseMessage item = null;
								if ("TXT".equals(type)) {
									item = TextMessage.buildReceivedMsg(object,serviceInfo);
								} else if ("MMS".equals(type)) {
									// Media kind comes from "mime", compared in upper case; other
									// kinds build no item.
									String mime = object.getString("mime").toUpperCase();
									if ("AUDIO".equals(mime)) {
										item = AudioMessage.buildReceivedMsg(object,serviceInfo);
									} else if ("IMAGE".equals(mime)) {
										item = ImageMessage.buildReceivedMsg(object,serviceInfo);
									} else if ("FILE".equals(mime)) {
										item = FileMessage.buildReceivedMsg(object,serviceInfo);
									}
								}
								// An entry of a kind that is not shown, or that does not build, is skipped.
								if (item == null) {
									continue;
								}

								// A message with a serial number already in messageList is not
								// added again, but it can still queue a thumbnail below.
								boolean msgIsExist = false;
								if (messageList != null&& messageList.size() != 0) {
									for (RKServiceChatBaseMessage msg : messageList) {
										if (msg.getMsgSerialNum().equals(item.getMsgSerialNum())) {
											msgIsExist = true;
										}

									}
								}
								if (!msgIsExist) {
									list.add(item);
								}

								if ("IMAGE".equals(item.getType())
										&& TextUtils.isEmpty(item.getThumbPath())
										&& !thumbDownloading.containsKey(item.getMsgSerialNum())) {
									imageList.add(item);
								}
							}

							// Inserted at index 0 in server order, so history comes before
							// messages already shown.
							if (0 != list.size()) {
								messageList.addAll(0, list);
							}

							// Thumbnails start only after the list is updated, because each
							// download looks its message up in messageList.
							for (RKServiceChatBaseMessage msg : imageList) {
								realDownMediaMMS(msg, true, null);
							}
						} else {
							RKCloudLog.d(TAG, "getHisMsg() sucess, but get no message.");
						}
						// Success is reported even when no messages came back; callers read
						// getCurrMessageList to see the merged result.
						callback.onSuccess(null);
					} catch (JSONException e) {
						e.printStackTrace();
						callback.onFailed(1);
					}

				} else {
					// Same code mapping as elsewhere: 1 to 2, 9999 to 3, anything else to 1.
					int errorCode = 1;
					if (resultCode == 1) {
						errorCode = 2;
					} else if (resultCode == 9999) {
						errorCode = 3;
					}
					callback.onFailed(errorCode);
				}

				RKCloudLog.d(TAG, String.format("getHisMsg--response time=%dms",System.currentTimeMillis() - t));
			}

			@Override
			public void onThreadProgress(Progress progress) {
			}
		};
		RKServiceBase.getInstance().doRequest(request);
		RKCloudLog.d(TAG, "getHisMsg--end");
	}

	/**
	 * 获取等待人数
	 * 
	 * @param waitMessage
	 *            排队消息
	 * @param callback
	 *            请求回调
	 */
	@Override
	public void getWaitNum(final WaitMessage waitMessage,final RKServiceChatRequestCallBack<Integer> callback) {
		RKCloudLog.d(TAG, "getWaitNum--begin");
		
		// Like custAllotAgent, a fixed agent without a group is refused, but here neither this
		// case nor an uninitialised SDK calls the callback.
		if (RKServiceChat.getAgentId() != 0 && RKServiceChat.getGroupId() == 0) {
			RKCloudLog.d(TAG, "getWaitNum--end reason:some param error");
			return;
		}

		if (!RKServiceBase.getInstance().isSDKInitSuccess()) {
			RKCloudLog.d(TAG, "getWaitNum--end");
			return;
		}

		final long t = System.currentTimeMillis();
		final Request request = new Request(RequestType.TYPE_GET_WAIT_NUM,
				RKServiceBase.getInstance().getAPIHost(), "/mcs/custGetWaitNumber.do");
		request.params.put("groupid", RKServiceChat.getGroupId() + "");
		request.params.put("agentid", RKServiceChat.getAgentId() + "");
		request.params.put("chatid", getCurrSessionId());

		request.mHttpCallback = new HttpCallback() {
			@Override
			public void onThreadResponse(Result result) {
				int resultCode = result.getResultCode();
				RKCloudLog.d(TAG, "getWaitNum()--onThreadResponse--opCode=" + resultCode);
				if (resultCode == 0) {
					try {
						JSONObject json = result.getJsonResult();
						// The wait message is found in messageList by serial number and cast to
						// WaitMessage; each match gets the count and text and calls onSuccess, and
						// no match leaves the callback uncalled.
						for (int i = 0; i < messageList.size(); i++) {
							if (messageList.get(i).getMsgSerialNum()
									.equals(waitMessage.getMsgSerialNum())) {
								int waitNum = json.getInt("waitnum");
								// A server count of 0 is shown as 1, so the text always names at
								// least position 1.
								if (waitNum == 0) {
									waitNum = 1;
								}
								((WaitMessage)messageList.get(i)).setWaitNum(waitNum);
								((WaitMessage)messageList.get(i)).setContent("排队中，您在队伍中的第" + waitNum + "位");
								callback.onSuccess(waitNum);
							}
						}
					} catch (Exception e) {
						// Parse errors are only printed; the callback gets no failure.
						e.printStackTrace();
					}

				} else {
					// Unlike the other methods, the raw server result code is passed on unmapped.
					callback.onFailed(resultCode);
				}
				RKCloudLog.d(TAG, String.format(
						"getWaitNum--response time=%dms",
						System.currentTimeMillis() - t));
			}

			@Override
			public void onThreadProgress(Progress progress) {
			}
		};
		RKServiceBase.getInstance().doRequest(request);
		RKCloudLog.d(TAG, "getWaitNum--end");
	}
	

	/**
	 * 发送聊天消息
	 * 
	 * @param msg
	 *            构造好的消息对象
	 * @param back
	 *            请求回调
	 */
	@Override
	public void sendChatMsg(RKServiceChatBaseMessage msg, RKServiceChatRequestCallBack back) {
		RKCloudLog.d(TAG, "sendChatMsg--begin");
		// A null message or callback ends silently, since there is nothing to report to.
		if (msg == null || back == null) {
			RKCloudLog.w(TAG, "sendChatMsg--end, reason:some params is null.");
			return;
		}

		// Code 4 reports an uninitialised SDK, as the other entry points do.
		if (!RKServiceBase.getInstance().isSDKInitSuccess()) {
			back.onFailed(4);
			RKCloudLog.d(TAG, "sendChatMsg--end, reason:sdk uninit.");
			return;
		}

		// The message must be outgoing, still in SEND_SENDING and sent by the current uid (case
		// ignored); otherwise code 3.
		if (RKServiceChatBaseMessage.DIRECTION_SEND != msg.getDirection() || msg.getStatus() != MSG_STATUS.SEND_SENDING
				|| !msg.getSender().equalsIgnoreCase(RKServiceChat.getUid())) {
			back.onFailed(3);
			RKCloudLog.w(TAG, "sendChatMsg--end, reason:some params are error.");
			return;
		}

		if (msg instanceof AudioMessage) {
			int maxDuration = getAudioMaxDuration();
			// Audio longer than the server's maximum duration is refused before any upload.
			if (msg.getDuration() > maxDuration) {
				back.onFailed(RKServiceChatErrorCode.CHAT_MMS_DURATION_EXCEED_LIMIT);
				RKCloudLog.w(TAG, "sendChatMsg--media file's duration exceed.");
				return;
			}
		}

		// Media size is checked against the server's limit. A missing or empty file has length 0
		// and is refused too.
		if ((msg instanceof ImageMessage || msg instanceof AudioMessage || msg instanceof FileMessage)) {
			File file = new File(msg.getFilePath());
			long size = file.length();
			if (size == 0 || size > getMediaMmsMaxSize()) {
				back.onFailed(RKServiceChatErrorCode.CHAT_MMS_SIZE_EXCEED_LIMIT);
				RKCloudLog.w(TAG, "sendChatMsg--end, reason:media file is empty or beyond size.");
				return;
			}
		}

		// retry false: realSendMsg appends the message to messageList before sending.
		realSendMsg(msg, false, back);
		RKCloudLog.d(TAG, "sendChatMsg--end");
	}

	/**
	 * 重发聊天消息
	 * 
	 * @param msg
	 *            构造好的消息对象
	 * @param back
	 *            请求回调
	 */
	@Override
	public void reSendChatMsg(RKServiceChatBaseMessage msg,	RKServiceChatRequestCallBack back) {
		RKCloudLog.d(TAG, "reSendChatMsg--begin");
		if (msg == null || back == null) {
			RKCloudLog.w(TAG, "reSendChatMsg--end, reason:some params is null.");
			return;
		}

		if (!RKServiceBase.getInstance().isSDKInitSuccess()) {
			back.onFailed(4);
			RKCloudLog.d(TAG, "reSendChatMsg--end");
			return;
		}

		// Only an outgoing message in failed status 1 can be resent.
		if (RKServiceChatBaseMessage.DIRECTION_SEND != msg.getDirection() || MSG_STATUS.SEND_FAILED != msg.getStatus()) {
			back.onFailed(3);
			RKCloudLog.w(TAG, "reSendChatMsg--end, reason:param is error.");
			return;
		}

		// A resent media message must still have its local file; its size is not checked again.
		if ((msg instanceof ImageMessage || msg instanceof AudioMessage || msg instanceof FileMessage)
				&& !new File(msg.getFilePath()).exists()) {
			back.onFailed(RKServiceChatErrorCode.CHAT_MMS_NOTEXIST);
			RKCloudLog.w(TAG, "reSendChatMsg--end, reason:msg's media file has not exist.");
			return;
		}

		// retry true: the message is already listed, so it is not appended a second time.
		realSendMsg(msg, true, back);
		RKCloudLog.d(TAG, "reSendChatMsg()--end");
	}

	/**
	 * 发送聊天消息到服务器
	 * 
	 * @param message
	 *            要发送的消息
	 * @param retry
	 *            是否为重发，重发时不再加入消息列表
	 * @param callback
	 *            用于接收消息发送结果的回调函数
	 */
	private void realSendMsg(final RKServiceChatBaseMessage message, final boolean retry, final RKServiceChatRequestCallBack callback) {
		RKCloudLog.d(TAG, "realSendMsg--begin");
		// System-generated kinds cannot be sent; they are refused before anything is added to the
		// list.
		if (message instanceof EvaluateMessage || message instanceof LeaveMessage
				|| message instanceof TimeOutMessage
				|| message instanceof TransforMessage || message instanceof WaitMessage
				|| message instanceof WelcomeMessage) {
			callback.onFailed(RKServiceChatErrorCode.CHAT_MMS_NONSUPPORT);
			RKCloudLog.w(TAG, "sendChatMsg()--end, reason:unsupport type of send "	+ "msg.");
			return;
		}

		// A first send is listed before the request so it can be shown while sending.
		if (!retry) {
			messageList.add(message);
		}

		final long t = System.currentTimeMillis();
		Request request = null;
		// TEXT goes to the text endpoint and IMAGE, AUDIO or FILE to the upload endpoint; only
		// these four types get a request.
		if ("TEXT".equals(message.getType())) {
			request = new Request(RequestType.TYPE_SEND_TEXT,
					RKServiceBase.getInstance().getAPIHost(), "/mcs/sendMessage.do");
		} else if ("IMAGE".equals(message.getType())
				|| "AUDIO".equals(message.getType())
				|| "FILE".equals(message.getType())) {
			request = new Request(RequestType.TYPE_SEND_FILE,
					RKServiceBase.getInstance().getAPIHost(), "/mcs/sendMms.do");
		}

		request.params.put("chatid", getCurrSessionId());
		request.params.put("chattype", "1");
		request.params.put("ptype", "1");
		request.params.put("msgid", message.getMsgSerialNum());
		// Lower-cased with Locale.US so the value does not depend on the device locale, e.g.
		// "IMAGE" becomes "image".
		request.params.put("mime", message.getType().toLowerCase(Locale.US));

		if (message instanceof TextMessage) {
			request.params.put("text", message.getContent());
		}
		// Media messages add the file name, the file as multipart part "file" and the duration as
		// text.
		if (message instanceof ImageMessage || message instanceof AudioMessage || message instanceof FileMessage) {
			request.params.put("fname", message.getFileName());
			File file = new File(message.getFilePath());
			request.files.put("file", file);
			request.params.put("duration", String.valueOf(message.getDuration()));
		}

		request.mHttpCallback = new HttpCallback() {
			@Override
			public void onThreadResponse(Result result) {
				int resultCode = result.getResultCode();
				RKCloudLog.d(TAG, "realSendMsg()--onThreadResponse--opCode=" + resultCode);
				if (resultCode == 0) {
					// The status is set on the sent object and then copied into the listed entry
					// below.
					message.setStatus(MSG_STATUS.SEND_SENDED);
					callback.onSuccess(null);
				} else {
					message.setStatus(MSG_STATUS.SEND_FAILED);

					int errorCode = 1;
					// Media codes from the server are passed on when they equal the SDK's own
					// constants; 1 becomes 2, 9999 becomes 3, others 1.
					if (resultCode == 1) {
						errorCode = 2;
					} else if (resultCode == RKServiceChatErrorCode.CHAT_MMS_SEND_FAILED) {
						errorCode = RKServiceChatErrorCode.CHAT_MMS_SEND_FAILED;
					} else if (resultCode == RKServiceChatErrorCode.CHAT_MMS_SIZE_EXCEED_LIMIT) {
						errorCode = RKServiceChatErrorCode.CHAT_MMS_SIZE_EXCEED_LIMIT;
					} else if (resultCode == RKServiceChatErrorCode.CHAT_MMS_NOTEXIST) {
						errorCode = RKServiceChatErrorCode.CHAT_MMS_NOTEXIST;
					} else if (resultCode == 9999) {
						errorCode = 3;
					}

					callback.onFailed(errorCode);
				}
				// Each listed entry with this serial number takes the new state through copyData;
				// if none is left, e.g. after release, the message is appended again.
				boolean msgIsExist = false;
				if (messageList != null&& messageList.size() != 0) {
					for (int i = 0; i < messageList.size(); i++) {
						if (messageList.get(i).getMsgSerialNum()
								.equals(message.getMsgSerialNum())) {
							msgIsExist = true;
							messageList.get(i).copyData(message);
						}
					}
				} 
				if(!msgIsExist){
					messageList.add(message);
				}

				RKCloudLog.d(TAG, String.format("realSendMsg--response time=%dms",	System.currentTimeMillis() - t));

			}

			@Override
			public void onThreadProgress(Progress progress) {
				// Upload progress is capped at 99, e.g. 57 stays 57 and 100 becomes 99, so
				// completion shows only through onSuccess.
				int pros = 0;
				if (progress.getProgress() >= 100) {
					pros = 99;
				} else {
					pros = progress.getProgress();
				}
				// File messages in the list also keep the capped value so a redrawn row shows it.
				if (message instanceof FileMessage && null != messageList
						&& messageList.size() != 0) {
					for (int i = 0; i < messageList.size(); i++) {
						if (messageList.get(i).getMsgSerialNum()
								.equals(message.getMsgSerialNum())) {
							((FileMessage) messageList.get(i)).setProgressValue(pros);
						}
					}
				}
				if (progress.getProgress() >= 100) {
					callback.onProgress(99);
				} else {
					callback.onProgress(progress.getProgress());
				}
			}
		};
		RKServiceBase.getInstance().doRequest(request);
		RKCloudLog.d(TAG, "realSendMsg--end");
	}

	/**
	 * 下载消息中的图片缩略图
	 * 
	 * @param serialNum
	 *            需要下载缩略图的消息序列号
	 * @param back
	 *            请求回调
	 */
	@Override
	public void downThumbImage(String serialNum, final RKServiceChatRequestCallBack back) {
		RKCloudLog.d(TAG, "downThumbImage--begin");
		// An empty serial, one over 100 characters or a null callback ends silently.
		if (TextUtils.isEmpty(serialNum) || serialNum.length() > 100 || back == null) {
			RKCloudLog.w(TAG, "downThumbImage--end, reason:some params is null.");
			return;
		}

		if (!RKServiceBase.getInstance().isSDKInitSuccess()) {
			back.onFailed(4);
			return;
		}

		long t = 0l;
		// A thumbnail started less than two minutes (120000 ms) ago is refused with code 10; e.g.
		// started 90 s ago refused, 130 s ago allowed.
		if (thumbDownloading.containsKey(serialNum)) {
			t = thumbDownloading.get(serialNum);
		}
		if (t > 0 && System.currentTimeMillis() - t < 2 * 60 * 1000) {
			back.onFailed(10);
			return;
		}

		// The stale entry is dropped before a new download records its own start time.
		thumbDownloading.remove(serialNum);
		RKServiceChatBaseMessage message = null;
		// No break: the last listed message with this serial number is used.
		if (null != messageList && messageList.size() != 0) {
			for (int i = 0; i < messageList.size(); i++) {
				if (messageList.get(i).getMsgSerialNum().equals(serialNum)) {
					message = messageList.get(i);
				}
			}
		}

		if (message == null) {
			back.onFailed(RKServiceChatErrorCode.CHAT_MMS_NOTEXIST);
			RKCloudLog.w(TAG, "downThumbImage--end, reason:mms is not exist.");
			return;
		}

		realDownMediaMMS(message, true, back);
		RKCloudLog.d(TAG, "downThumbImage--end");
	}

	/**
	 * 下载消息中媒体文件
	 * 
	 * @param serialNum
	 *            需要下载媒体文件的消息序列号
	 * @param back
	 *            请求回调
	 */
	@Override
	public void downMediaFile(String serialNum,	final RKServiceChatRequestCallBack back) {
		// Same checks as downThumbImage but tracked in mediaDownloading, so a thumbnail and the
		// full file of one message can download together.
		RKCloudLog.d(TAG, "downMediaFile--begin");

		if (TextUtils.isEmpty(serialNum) || serialNum.length() > 100 || back == null) {
			RKCloudLog.w(TAG, "downMediaFile--end, reason:some params is null.");
			return;
		}

		if (!RKServiceBase.getInstance().isSDKInitSuccess()) {
			back.onFailed(4);
			return;
		}

		long t = 0l;
		if (mediaDownloading.containsKey(serialNum)) {
			t = mediaDownloading.get(serialNum);
		}
		if (t > 0 && System.currentTimeMillis() - t < 2 * 60 * 1000) {
			back.onFailed(10);
			return;
		}

		mediaDownloading.remove(serialNum);
		RKServiceChatBaseMessage message = null;
		if (null != messageList && messageList.size() != 0) {
			for (int i = 0; i < messageList.size(); i++) {
				if (messageList.get(i).getMsgSerialNum().equals(serialNum)) {
					message = messageList.get(i);
				}
			}
		}

		if (message == null) {
			back.onFailed(RKServiceChatErrorCode.CHAT_MMS_NOTEXIST);
			RKCloudLog.w(TAG, "downMediaFile--end, reason:mms is not exist.");
			return;
		}

		// isThumb false: downloads the full media file and updates the message status.
		realDownMediaMMS(message, false, back);

		RKCloudLog.d(TAG, "downMediaFile--end");
	}

	/**
	 * 下载消息附件
	 * 
	 * @param message
	 *            需要下载的消息
	 * @param isThumb
	 *            是否只下载缩略图
	 * @param callback
	 *            请求回调，可为空
	 * @return 已发起下载时为1，消息类型不支持时为-1
	 */
	private long realDownMediaMMS(final RKServiceChatBaseMessage message, final boolean isThumb, final RKServiceChatRequestCallBack callback) {
		RKCloudLog.d(TAG, "realDownMediaMMS--begin");

		// Suffix is the file name from its last dot, e.g. "report.pdf" gives ".pdf"; a name
		// without a dot gives none.
		String suffix = "";
		String fileName = message.getFileName();
		if (!TextUtils.isEmpty(fileName)) {
			if (-1 != fileName.lastIndexOf(".")) {
				suffix = fileName.substring(fileName.lastIndexOf("."));
			}
		}

		String dirName = "";
		String msgSerialNum = message.getMsgSerialNum();
		// Images are saved without a suffix, and a thumbnail adds "_thumb" to the serial in its
		// file name.
		if (message instanceof ImageMessage) {
			dirName = "images";
			suffix = "";
			if (isThumb) {
				msgSerialNum = message.getMsgSerialNum() + "_thumb";
			}
		} else if (message instanceof AudioMessage) {
			dirName = "audios";
		} else if (message instanceof FileMessage) {
			dirName = "files";
		}

		// Messages without media get code 3 (when a callback exists) and -1, and nothing is
		// recorded as downloading.
		if (TextUtils.isEmpty(dirName)) {
			if (callback != null) {
				callback.onFailed(3);
			}
			return -1;
		}

		Random rand = new Random();
		// Random 0 to 98 keeps names apart, e.g. serial "m7" with 42 gives "<user
		// dir>files/m7_42.pdf" or "<user dir>images/m7_thumb_42".
		final String path = String.format("%s%s/%s_%s%s", getUserChatDir(),dirName, msgSerialNum, rand.nextInt(99), suffix);
		final long t = System.currentTimeMillis();
		Request request = null ;

		if (isThumb) {
			String thumbUrl = String.format("http://%s/%s", RKServiceBase
					.getInstance().getFileServerHost(), message.getDfsThumbPath());
			request = new Request(RequestType.TYPE_DOWN_THUMB_IMAGE, thumbUrl);
		} else {
			String mediaUrl = String.format("http://%s/%s", RKServiceBase
					.getInstance().getFileServerHost(), message.getDfsFilePath());
			
			request = new Request(RequestType.TYPE_DOWN_MEDIA_FILE, mediaUrl);
		}

		request.requestType = Request.RequestType.FILE;
		// Requester id is the serial number plus "-1" for a thumbnail or "-0" for a full file.
		request.requesterId = message.getMsgSerialNum()+ (isThumb ? "-1" : "-0");
		request.filePath = path;

		request.mHttpCallback = new HttpCallback() {
			@Override
			public void onThreadResponse(Result result) {
				int resultCode = result.getResultCode();
				RKCloudLog.d(TAG, "realDownMediaMMS--onThreadResponse--opCode="+ resultCode);
				// The in-progress entry is cleared first, so even a failed download can be retried
				// at once.
				if (isThumb) {
					thumbDownloading.remove(message.getMsgSerialNum());
				} else {
					mediaDownloading.remove(message.getMsgSerialNum());
				}

				// The current list entry is looked up by serial; if none remains, e.g. after
				// release, CHAT_MMS_NOTEXIST is reported and nothing is updated.
				RKServiceChatBaseMessage msgItem = null;
				if (messageList != null && messageList.size() != 0) {
					for (int i = 0; i < messageList.size(); i++) {
						if (messageList.get(i).getMsgSerialNum().equals(message.getMsgSerialNum())) {
							msgItem = messageList.get(i);
						}
					}
				}
				if (msgItem == null) {
					if (callback != null) {
						callback.onFailed(RKServiceChatErrorCode.CHAT_MMS_NOTEXIST);
					}
					return;
				}

				if (isThumb) {
					// A failed thumbnail leaves thumbPath empty, so the next history load or push
					// queues it again.
					if (resultCode == 0) {
						message.setThumbPath(path);
					}
				} else {
					// A message already READED or RECEIVE_DOWNED only gets the new path; otherwise
					// success marks it READED and failure marks it RECEIVE_DOWNFAILED.
					if (MSG_STATUS.READED == msgItem.getStatus()
							|| MSG_STATUS.RECEIVE_DOWNED == msgItem.getStatus()) {
						if (resultCode == 0) {
							message.setFilePath(path);
						}
					} else {
						if (resultCode == 0) {
							message.setFilePath(path);
							message.setStatus(MSG_STATUS.READED);
						} else if (MSG_STATUS.RECEIVE_DOWNFAILED != msgItem.getStatus()) {
							message.setStatus(MSG_STATUS.RECEIVE_DOWNFAILED);
						}
					}

					
				}
				
				// Changes are copied into every listed entry with this serial; an empty list gets
				// the message appended.
				if (messageList != null&& messageList.size() != 0) {
					for (int i = 0; i < messageList.size(); i++) {
						if (messageList.get(i).getMsgSerialNum().equals(message.getMsgSerialNum())) {
							messageList.get(i).copyData(message);
						}
					}
				}else{
					messageList.add(message);
				}

				// With a callback the caller gets the mapped result; automatic thumbnail downloads
				// have none, so the receiver gets onMsgHasChanged on success and failure alike.
				if (callback != null) {
					if (resultCode == 0) {
						callback.onSuccess(null);
					} else {
						int errorCode = 1;
						if (resultCode == 1) {
							errorCode = 2;
						} else if (resultCode == 9999) {
							errorCode = 3;
						}
						callback.onFailed(errorCode);
					}

				} else {
					if(null != callBack){
						RKCloudLog.e(TAG, "mMsgSerialNum == "+message.getMsgSerialNum());
						callBack.onMsgHasChanged(message.getMsgSerialNum());
					}
				}
				RKCloudLog.d(TAG, String.format(
						"realDownMediaMMS--response time=%dms",
						System.currentTimeMillis() - t));
			}

			@Override
			public void onThreadProgress(Progress progress) {
				// Progress goes only to full-file downloads with a callback, capped at 99 like
				// uploads.
				if (!isThumb && callback != null) {
					int pros = 0;
					if (progress.getProgress() >= 100) {
						pros = 99;
						callback.onProgress(pros);
					} else {
						pros = progress.getProgress();
						callback.onProgress(pros);
					}
				}
			}
		};
		RKServiceBase.getInstance().doRequest(request);

		// The start time is stored under the plain serial number, without the "_thumb" part used
		// in the file name.
		if (isThumb) {
			thumbDownloading.put(message.getMsgSerialNum(),	System.currentTimeMillis());
		} else {
			mediaDownloading.put(message.getMsgSerialNum(),	System.currentTimeMillis());
		}

		RKCloudLog.d(TAG, "realDownMediaMMS--end");
		// 1 means a download was handed to RKServiceBase.
		return 1;
	}

	/**
	 * 评价客服接口
	 * 
	 * @param level
	 *            评分
	 * @param callback
	 *            请求回调
	 */
	@Override
	public void evaluateService(int level, final RKServiceChatRequestCallBack callback) {

		final long t = System.currentTimeMillis();
		// A level of 0 or a null callback ends silently; any other level is sent as a decimal
		// string.
		if (level == 0 || callback == null) {
			RKCloudLog.w(TAG, "evaluateService--end, reason:some params is null.");
			return;
		}
		if (!RKServiceBase.getInstance().isSDKInitSuccess()) {
			callback.onFailed(4);
			RKCloudLog.d(TAG, "evaluateService--end");
			return;
		}

		final Request request = new Request(RequestType.TYPE_EVALUATE_SERVICE,
				RKServiceBase.getInstance().getAPIHost(), "/mcs/custCommentAgent.do");
		request.params.put("level", level + "");
		request.params.put("chatid", getCurrSessionId());
		request.mHttpCallback = new HttpCallback() {
			@Override
			public void onThreadResponse(Result result) {
				int resultCode = result.getResultCode();
				RKCloudLog.d(TAG, "evaluateService()--onThreadResponse--opCode="+ resultCode);
				if (resultCode == 0) {
					callback.onSuccess(null);
				} else {
					int errorCode = 1;
					if (resultCode == 1) {
						errorCode = 2;
					} else if (resultCode == 9999) {
						errorCode = 3;
					}
					callback.onFailed(errorCode);
				}

				RKCloudLog.d(TAG, String.format("evaluateService--response time=%dms",
								System.currentTimeMillis() - t));
			}

			@Override
			public void onThreadProgress(Progress progress) {
			}
		};
		RKServiceBase.getInstance().doRequest(request);
		RKCloudLog.d(TAG, "evaluateService--end");
	}

	/**
	 * 留言接口
	 * 
	 * @param name
	 *            姓名
	 * @param tel
	 *            手机号
	 * @param mail
	 *            邮箱
	 * @param content
	 *            留言内容
	 * @param callback
	 *            请求回调
	 */
	@Override
	public void leaveMessageToService(final String name, String tel, String mail, final String content, final RKServiceChatRequestCallBack callback) {
		final long t = System.currentTimeMillis();
		// Needs a name, content, a callback and at least one of phone or mail; otherwise it ends
		// silently.
		if (TextUtils.isEmpty(name)
				|| (TextUtils.isEmpty(tel) && TextUtils.isEmpty(mail))
				|| TextUtils.isEmpty(content) || callback == null) {
			RKCloudLog.w(TAG, "leaveMessageToService--end, reason:some params is null.");
			return;
		}
		if (!RKServiceBase.getInstance().isSDKInitSuccess()) {
			callback.onFailed(4);
			RKCloudLog.d(TAG, "leaveMessageToService--end");
			return;
		}

		final Request request = new Request(RequestType.TYPE_LEAVE_TEXT_MESSAGE,
				RKServiceBase.getInstance().getAPIHost(), "/mcs/custNote.do");
		// Uses the current agent id, or the configured agent id while no agent is set, e.g.
		// current 0 and configured 15 send "15".
		request.params.put("agentid",			
				getCurrServiceInfo().getServiceId() == 0 ? (RKServiceChat.getAgentId() + "")
						: (getCurrServiceInfo().getServiceId() + ""));
		request.params.put("name", name);
		// Empty contact fields are left out of the request.
		if (!TextUtils.isEmpty(tel)) {
			request.params.put("tel", tel);
		}
		if (!TextUtils.isEmpty(mail)) {
			request.params.put("mail", mail);
		}
		request.params.put("content", content);
		// SDK未初始化时附带企业key和系统类型
		if(!RKServiceBase.getInstance().isSDKInitSuccess()){
			request.params.put("key", RKServiceChat.getEnterpriseKey());
			request.params.put("type", "android");
		}
		request.mHttpCallback = new HttpCallback() {
			@Override
			public void onThreadResponse(Result result) {
				int resultCode = result.getResultCode();
				RKCloudLog.d(TAG, "leaveMessageToService()--onThreadResponse--opCode="+ resultCode);
				if (resultCode == 0) {
					callback.onSuccess(null);
				} else {
					int errorCode = 1;
					if (resultCode == 1) {
						errorCode = 2;
					} else if (resultCode == 9999) {
						errorCode = 3;
					}
					callback.onFailed(errorCode);
				}
				RKCloudLog.d(TAG, String.format(
						"leaveMessageToService--response time=%dms",
						System.currentTimeMillis() - t));
			}

			@Override
			public void onThreadProgress(Progress progress) {
			}
		};
		RKServiceBase.getInstance().doRequest(request);
		RKCloudLog.d(TAG, "leaveMessageToService--end");
	}

	/**
	 * 用户退出接口
	 * 
	 * @param callback
	 *            请求回调
	 */
	@Override
	public void custLogout(final RKServiceChatRequestCallBack callback) {
		// No init or argument check here; it only sends the current chatid, and local state is
		// reset by release, not by this call.
		final long t = System.currentTimeMillis();

		final Request request = new Request(RequestType.TYPE_CUST_LOGOUT,
				RKServiceBase.getInstance().getAPIHost(), "/mcs/custLogout.do");
		request.params.put("chatid", getCurrSessionId());
		request.mHttpCallback = new HttpCallback() {
			@Override
			public void onThreadResponse(Result result) {
				int resultCode = result.getResultCode();
				RKCloudLog.d(TAG, "custLogout()--onThreadResponse--opCode="	+ resultCode);
				if (resultCode == 0) {
					callback.onSuccess(null);
				} else {
					int errorCode = 1;
					if (resultCode == 1) {
						errorCode = 2;
					} else if (resultCode == 9999) {
						errorCode = 3;
					}
					callback.onFailed(errorCode);
				}
				RKCloudLog.d(TAG, String.format("custLogout--response time=%dms", System.currentTimeMillis() - t));
			}

			@Override
			public void onThreadProgress(Progress progress) {
			}
		};
		RKServiceBase.getInstance().doRequest(request);
		RKCloudLog.d(TAG, "custLogout--end");
	}

	/**
	 * 处理收到的消息
	 * 
	 * @param jMsgList
	 */
	private synchronized void processReceivedMsgs(List<JSONObject> jMsgList) {
		// Synchronized on the instance, so two push batches are never processed at the same time.
		if (null == jMsgList || jMsgList.size() == 0) {
			return;
		} else {
			RKCloudLog.d(TAG, "processReceivedMsgs--begin");
			long t = System.currentTimeMillis();
			// Declared outside the loop: an entry that builds nothing leaves the previous message
			// in place, which the serial-number check then finds already listed.
			RKServiceChatBaseMessage message = null;

			// list holds the new messages for the receiver; imageList holds images still needing a
			// thumbnail.
			List<RKServiceChatBaseMessage> list = new ArrayList<RKServiceChatBaseMessage>(jMsgList.size());
			List<RKServiceChatBaseMessage> imageList = new ArrayList<RKServiceChatBaseMessage>();
			// Set by a welcome or a successful transfer; one onServiceHasChanged is sent after the
			// whole batch.
			boolean serviceIsChanged = false;

			for (JSONObject object : jMsgList) {
				try {
					// Messages are handled only while their chatid matches the current session;
					// the first one that doesn't ends the batch, so later messages in it are
					// dropped. The messages before it are still handed on below.
					if(object.getString("chatid").equals(getCurrSessionId())){
					
					String type = object.getString("type");
					// A new object seeded from currService, so a message keeps the agent it had
					// even after later agent changes.
					RKServiceChatService serviceInfo = new RKServiceChatService();
					
					serviceInfo.setServiceId(getCurrServiceInfo().getServiceId());
					serviceInfo.setServiceName(getCurrServiceInfo().getServiceName());
					serviceInfo.setServiceThumbDfsPath(getCurrServiceInfo().getServiceThumbDfsPath());
					serviceInfo.setServiceThumbPath(getCurrServiceInfo().getServiceThumbPath());
					
					if ("TXT".equals(type)) {
						// Text is a robot message only when "mime" equals the robot MIME
						// lower-cased; otherwise a plain text message.
						if (RobotTextMessage.MIME.toLowerCase(Locale.US).equals(object.getString("mime"))) {
							message = RobotTextMessage.buildReceivedMsg(object, serviceInfo);
						} else {
							message = TextMessage.buildReceivedMsg(object, serviceInfo);
						}
					} else if ("MMS".equals(type)) {
						String mime = object.getString("mime").toUpperCase();
						if ("AUDIO".equals(mime)) {
							message = AudioMessage.buildReceivedMsg(object, serviceInfo);
						} else if ("IMAGE".equals(mime)) {
							message = ImageMessage.buildReceivedMsg(object, serviceInfo);
						} else if ("FILE".equals(mime)) {
							message = FileMessage.buildReceivedMsg(object, serviceInfo);
						}
					} else if ("WAT".equals(type)) {
						// Queue update: when the last message is a wait message its count changes
						// in place and the receiver gets onMsgHasChanged; an empty list builds
						// nothing.
						if (null != messageList && messageList.size() != 0) {
							if (getLastMsg() instanceof WaitMessage) {
								((WaitMessage)messageList.get(messageList.size() - 1)).setWaitNum(object.optInt("waitnum"));
								callBack.onMsgHasChanged(messageList.get(messageList.size() - 1).getMsgSerialNum());
							} else {
								message = WaitMessage.buildMsg(object);
							}
						}
					} else if ("WEC".equals(type)) {
						// Welcome push: the new agent from sender, nick and avatar overwrites
						// currService in place, and the session is named after it.
						serviceInfo.setServiceId(object.optInt("sender"));
						serviceInfo.setServiceName(object.optString("nick"));
						serviceInfo.setServiceThumbDfsPath(object.optString("avatar"));
						serviceInfo.setServiceThumbPath("");
						currService.setServiceId(serviceInfo.getServiceId());
						currService.setServiceName(serviceInfo.getServiceName());
						currService.setServiceThumbPath(serviceInfo.getServiceThumbPath());
						currService.setServiceThumbDfsPath(serviceInfo.getServiceThumbDfsPath());
						currSession.setSessionId(object.getString("chatid"));
						currSession.setSessionName(currService.getServiceName());
						message = WelcomeMessage.buildMsg(getCurrSessionId(), String.valueOf(currService.getServiceId()),
								serviceInfo,0L);
						serviceIsChanged = true;

						// Same avatar reconciliation as a restored allocation: a changed avatar
						// path downloads the new one, an unchanged one reuses the local file or
						// fetches it when missing.
						boolean flag = false;
						if (null != serviceList && serviceList.size() != 0) {
							int size = serviceList.size();
							for (int i = 0; i < size; i++) {
								if (serviceList.get(i).getServiceId() == serviceInfo.getServiceId()) {
									flag = true;
									serviceList.get(i).setServiceName(serviceInfo.getServiceName());
									if (serviceList.get(i).getServiceThumbDfsPath().equals(serviceInfo.getServiceThumbDfsPath())) {
										if (TextUtils.isEmpty(serviceList.get(i).getServiceThumbPath())) {
											downServiceAvatar(serviceList.get(i));
										} else {
											serviceInfo.setServiceThumbPath(serviceList.get(i).getServiceThumbPath());
											currService.setServiceThumbPath(serviceList.get(i).getServiceThumbPath());
										}
									} else {
										downServiceAvatar(serviceInfo);
									}
								}
							}
						}
						if (!flag) {
							serviceList.add(serviceInfo);
							downServiceAvatar(serviceInfo);
						}
					} else if ("TOT".equals(type)) {
						serviceInfo.setServiceId(getCurrServiceInfo().getServiceId());
						serviceInfo.setServiceName(getCurrServiceInfo().getServiceName());
						serviceInfo.setServiceThumbPath(getCurrServiceInfo().getServiceThumbPath());
						serviceInfo.setServiceThumbDfsPath(getCurrServiceInfo().getServiceThumbDfsPath());
						message = TimeOutMessage.buildMsg(object, serviceInfo);
					}  else if ("LEV".equals(type)) {
						serviceInfo.setServiceId(getCurrServiceInfo().getServiceId());
						serviceInfo.setServiceName(getCurrServiceInfo().getServiceName());
						serviceInfo.setServiceThumbPath(getCurrServiceInfo().getServiceThumbPath());
						serviceInfo.setServiceThumbDfsPath(getCurrServiceInfo().getServiceThumbDfsPath());
						// A non-empty nick names the agent for this leave message only;
						// currService is unchanged.
						if(!TextUtils.isEmpty(object.optString("nick"))){
							serviceInfo.setServiceName(object.optString("nick"));
						}
						message = LeaveMessage.buildMsg(object, serviceInfo);
					} else if ("TSF".equals(type)) {
						// Successful transfer: the new agent replaces currService and the session
						// moves to "newchatid", so later entries of this batch with the old chatid
						// end the loop.
						if(TransforMessage.KEY_TRANSFOR_SUCCESS == object.getInt("flag")){
							serviceInfo.setServiceId(object.optInt("sender"));
							serviceInfo.setServiceName(object.optString("nick"));
							serviceInfo.setServiceThumbDfsPath(object.optString("avatar"));
							serviceInfo.setServiceThumbPath("");
							currService.setServiceId(serviceInfo.getServiceId());
							currService.setServiceName(serviceInfo.getServiceName());
							currService.setServiceThumbPath(serviceInfo.getServiceThumbPath());
							currService.setServiceThumbDfsPath(serviceInfo.getServiceThumbDfsPath());
							currSession.setSessionId(object.getString("newchatid"));
							currSession.setSessionName(getCurrServiceInfo().getServiceName());
							serviceIsChanged = true;

							// Only an agent not yet listed is added and fetched; a known agent's
							// avatar is not rechecked here.
							boolean flag = false;
							if (null != serviceList && serviceList.size() != 0) {
								for (RKServiceChatService service : serviceList) {
									if (service.getServiceId() == getCurrServiceInfo().getServiceId()) {
										flag = true;
									}
								}
							}
							if (!flag) {
								serviceList.add(serviceInfo);
								downServiceAvatar(serviceInfo);
							}
						}
						// A queued transfer moves to the new chat id and stores the target group
						// and agent ids (0 when missing) for later allocation and wait-count
						// requests.
						if(TransforMessage.KEY_TRANSFOR_WAIT == object.getInt("flag")){
							currSession.setSessionId(object.optString("newchatid"));
							RKServiceChat.setGroupId(object.optInt("tsfgroupid"));
							RKServiceChat.setAgentId(object.optInt("tsfagentid"));
							message = WaitMessage.buildMsg(object);
						}else{
							// Other flags build a transfer message; after a successful transfer
							// currService already holds the new agent, so the message carries it.
							serviceInfo.setServiceId(getCurrServiceInfo().getServiceId());
							serviceInfo.setServiceName(getCurrServiceInfo().getServiceName());
							serviceInfo.setServiceThumbPath(getCurrServiceInfo().getServiceThumbPath());
							serviceInfo.setServiceThumbDfsPath(getCurrServiceInfo().getServiceThumbDfsPath());
							message = TransforMessage.buildMsg(getCurrSessionId(), object, serviceInfo);
						}
					} else if ("AVC".equals(type)) {
						message = EvaluateMessage.buildMsg(object);
					} else if ("AUB".equals(type)) {
						serviceInfo.setServiceId(getCurrServiceInfo().getServiceId());
						serviceInfo.setServiceName(getCurrServiceInfo().getServiceName());
						serviceInfo.setServiceThumbPath(getCurrServiceInfo().getServiceThumbPath());
						serviceInfo.setServiceThumbDfsPath(getCurrServiceInfo().getServiceThumbDfsPath());
						message = BlackListMessage.buildMsg(object, serviceInfo);
					}

					// Messages already listed by serial number are neither appended nor reported
					// again.
					if (message != null) {
						boolean msgIsExist = false;
						if (null != messageList && messageList.size() != 0) {
							for (RKServiceChatBaseMessage msg : messageList) {
								if (msg.getMsgSerialNum().equals(message.getMsgSerialNum())) {
									msgIsExist = true;
								}
							}
						} 
						if(!msgIsExist){
							messageList.add(message);
							list.add(message);
						}

						if ("IMAGE".equals(message.getType())
								&& TextUtils.isEmpty(message.getThumbPath())
								&& !thumbDownloading.containsKey(message.getMsgSerialNum())) {
							imageList.add(message);
						}
					}
				} else {
					// 遇到非当前会话的消息时结束处理
					break;
				}
				} catch (Exception e) {
					// A bad entry is logged and skipped; the loop goes on with the next entry.
					RKCloudLog.w(TAG, "build -- error info="+ e.getMessage());

				}
			}

			// Thumbnails start after the batch is listed, so each download finds its message.
			for (RKServiceChatBaseMessage msg : imageList) {
				realDownMediaMMS(msg, true, null);
			}

			// The receiver is called even when nothing new was added, with an empty list.
			if (callBack != null) {
				callBack.onReceivedMsgs(list);
			}
			
			if (serviceIsChanged) {
				callBack.onServiceHasChanged();
			}
			RKCloudLog.d(TAG,String.format("processReceivedMsgs--total time=%dms",System.currentTimeMillis() - t));
			RKCloudLog.d(TAG, "processReceivedMsgs--end");
		}
	}

	@Override
	public boolean initialize(Context ctx) {
		if(ctx == null){
			return false;
		}
		// Keeps the application context rather than the caller's, so a short-lived context is not
		// held by this static field; a null argument returns false.
		context = ctx.getApplicationContext();
	    return true;
	}

	@Override
	public void setDebugModel(boolean isDebug) {
		RKServiceBase.getInstance().setDebugMode(isDebug);
	}
	
	/**
	 * 推送机器人聊天时的服务信息
	 * @param result
	 */
	@Override
	public void parseRobotServiceInfo(String result) {
		JSONObject json;
		try {
			// Malformed JSON throws here before any state changes, and is only printed.
			json = new JSONObject(result);
			RKServiceChatService service = new RKServiceChatService();
			// Robot fields fill a new agent that overwrites currService in place; the session
			// takes "chatid" and the robot's name.
			service.setServiceName(json.optString("robotname"));
			service.setServiceId(json.optInt("robotid"));
			service.setServiceThumbDfsPath(json.optString("robotavatar"));
			service.setServiceThumbPath("");
			currService.setServiceId(service.getServiceId());
			currService.setServiceName(service.getServiceName());
			currService.setServiceThumbDfsPath(service.getServiceThumbDfsPath());
			currService.setServiceThumbPath(service.getServiceThumbPath());
			currSession.setSessionId(json.optString("chatid"));
			currSession.setSessionName(service.getServiceName());
			
			boolean flag = false;
			if(null != serviceList && serviceList.size() != 0){
				RKCloudLog.e("mServiceList", "servicelist = "+serviceList);
				int size = serviceList.size();
				for (int i = 0; i < size; i++) {
					if (serviceList.get(i).getServiceId() == service.getServiceId()) {
						flag = true;
						serviceList.get(i).setServiceName(service.getServiceName());
						if (serviceList.get(i).getServiceThumbDfsPath().equals(service.getServiceThumbDfsPath())) {
							if (TextUtils.isEmpty(serviceList.get(i).getServiceThumbPath())) {
								downServiceAvatar(serviceList.get(i));
							} else {
								service.setServiceThumbPath(serviceList.get(i).getServiceThumbPath());
								currService.setServiceThumbPath(serviceList.get(i).getServiceThumbPath());
							}
						}else{
							downServiceAvatar(service);
						}
					}
				}
			}
			if(!flag){
				serviceList.add(service);
				downServiceAvatar(service);
			}
			
			
			// The welcome is appended to messageList without notifying the receiver, so the UI
			// must read the list itself.
			WelcomeMessage welcome = WelcomeMessage.buildMsg(
					getCurrSessionId(), String.valueOf(service.getServiceId()),
					service,0L);
			messageList.add(welcome);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发送消息给机器人
	 */
	@Override
	public void sendMmsToRobot(RobotTextMessage msg, RKServiceChatRequestCallBack back) {
		RKCloudLog.d(TAG, "sendMmsToRobot--begin");
		if (msg == null || back == null) {
			RKCloudLog.w(TAG, "sendMmsToRobot--end, reason:some params is null.");
			return;
		}
		
		if (!RKServiceBase.getInstance().isSDKInitSuccess()) {
			back.onFailed(4);
			RKCloudLog.d(TAG, "sendMmsToRobot--end, reason:sdk uninit.");
			return;
		}
		
		// Same checks as sendChatMsg; robot messages have no media, so there are no duration or
		// size checks.
		if (RKServiceChatBaseMessage.DIRECTION_SEND != msg.getDirection() || msg.getStatus() != MSG_STATUS.SEND_SENDING
				|| !msg.getSender().equalsIgnoreCase(RKServiceChat.getUid())) {
			back.onFailed(3);
			RKCloudLog.w(TAG, "sendMmsToRobot--end, reason:some params are error.");
			return;
		}
		
		realSendMmsToRobot(msg, back);
		RKCloudLog.d(TAG, "sendMmsToRobot--end");
	}
	
	private void realSendMmsToRobot(RobotTextMessage message, RKServiceChatRequestCallBack callback) {
		RKCloudLog.d(TAG, "realSendMmsToRobot--begin");
		// Always appended, since there is no resend path for robot messages.
		messageList.add(message);
		
		Request request = new Request(RequestType.TYPE_SEND_TEXT,
				RKServiceBase.getInstance().getAPIHost(), "/mcs/sendMessageToRobot.do");
		
		request.params.put("chatid", getCurrSessionId());
		request.params.put("msgid", message.getMsgSerialNum());
		// Besides chatid, msgid and mime, the robot endpoint gets the question id and robot text;
		// no chattype is sent.
		request.params.put("mime", message.getMime().toLowerCase(Locale.US));
		request.params.put("qid", message.getmRobotQid());
		request.params.put("text", message.getmRobotText());
		
		request.params.put("ptype","1");
		
		// Response handling is left to MmsSendCallback, which gets this manager, the message and
		// the caller's callback.
		request.mHttpCallback = new MmsSendCallback(this, message, callback);
		RKServiceBase.getInstance().doRequest(request);
		RKCloudLog.d(TAG, "realSendMmsToRobot--end");
	}
}
