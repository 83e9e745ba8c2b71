/*
 * Holds the customer-service SDK's session state in static fields and runs its startup.
 * initServiceClient stores the application context, group, agent and enterprise key, then hands
 * setup to RKServiceBase. Its success callback creates the config manager, initializes
 * RequestManager, and fills wec, the tot values, entName, status, leaveTip and robotWec from the
 * returned JSON before reporting success. Those fields stay null (leaveTip empty, status AGENT)
 * until that callback has parsed them. unInit releases RequestManager, the config manager and the
 * base service, in that order.
 */
package com.calvodor.serviceclient;

import android.content.Context;
import android.text.TextUtils;

import com.calvodor.multimediaservice.sdkbase.RKServiceBase;
import com.calvodor.multimediaservice.sdkbase.interfaces.InitCallBack;
import com.calvodor.multimediaservice.sdkbase.util.RKCloudLog;
import com.calvodor.serviceclient.request.RequestManager;
import com.calvodor.serviceclient.interfaces.RKServiceChatInitCallBack;

import org.json.JSONException;
import org.json.JSONObject;

public class RKServiceChat {
    
    private static final String TAG = RKServiceChat.class.getSimpleName();
    
    /** 技能组ID **/
	private static int groupId;
	
	/** 坐席ID **/
	private static int agentId;
	
	/** wec号码 **/
	private static String wec;
	
	private static String totOne;
	
	private static String totTwo;
	
	/** 企业名称 **/
	private static String entName;
	
	/** 客户企业key **/
	private static String enterpriseKey;
	
	/** 企业启动酷管家标识 **/
	private static String status = RKServiceChat.AGENT; // AGENT：人工客服 ROBOT_AGENT：酷管家客服

	/** 酷管家客服的wec号码，仅在启用酷管家时解析 **/
	private static String robotWec;
	
	/** 人工客服标识 **/
	public static final String AGENT = "0";
	
	/** 酷管家客服标识 **/
	public static final String ROBOT_AGENT = "1";
	
	/**
	 * Starts empty; on success optString replaces it and yields "" when "notetip" is absent.
	 */
	private static String leaveTip="";
	
	public static Context mContext;
	
	/** 是否为匿名登录 **/
	private static boolean anonymous;
	
	
	/**
	 * All state and behaviour are static, so the class is never instantiated.
	 */
	private RKServiceChat(){
	}
	
	
	/**
	 * 初始化
	 * @param context
	 * @param enterpriseKey
	 * @param userId
	 * @param groupId
	 * @param agentId
	 */
	public static synchronized void initServiceClient(final Context context, final String enterpriseKey, final String userId, final int groupId, final int agentId, final RKServiceChatInitCallBack callBack) {
	    // A null context only logs and returns, so the caller's callback gets neither onSuccess
	    // nor onFail.
	    if (context == null) {
            RKCloudLog.d(TAG, "client init failed.");
            return;
        }
	    
	    // Keeps the application context rather than the passed one, since it sits in a static
	    // field for the life of the process.
	    mContext = context.getApplicationContext();
		RKServiceChatMessageManager.getInstance().initialize(mContext);
		
		// These are stored before the key check, so they are kept even when init fails for an
		// empty key.
		RKServiceChat.groupId = groupId;
		RKServiceChat.agentId = agentId;
		RKServiceChat.enterpriseKey = enterpriseKey;
	    if (TextUtils.isEmpty(enterpriseKey)) {
            // Failure code 2004 is passed with an empty message when the SDK key is missing.
            callBack.onFail(RKServiceChatErrorCode.ENTERPRISE_KEY_NOTEXIST, "");
            RKCloudLog.w(TAG, "client init sdk--Unable to get the sdk key.");
            return;
        }
	    
	    // 是否为匿名登录
        anonymous = TextUtils.isEmpty(userId);
		
	    RKCloudLog.w(TAG, "client init sdk--sdk key:" + RKServiceChat.enterpriseKey);
	    RKCloudLog.w(TAG, "client init sdk--username:" + userId);
	    
		RKServiceBase.getInstance().initCustomerWithEnterpriseKey(context, RKServiceChat.enterpriseKey, anonymous, userId ,new InitCallBack() {
                    
            @Override
            public void onSuccess(String jsonResult) {
                RKServiceChatConfigManager.getInstance(mContext);
                
            	RequestManager.getInstance().init();
            	
            	// If "wec", "tot1", "tot2" or "entname" is missing, getString throws and the later
            	// fields keep their old values; the exception is only printed and
            	// callBack.onSuccess still runs.
            	try {
                    JSONObject resultObj = new JSONObject(jsonResult);
                    
                    // 获取其他参数
                    wec = resultObj.getString("wec");
                    totOne = resultObj.getString("tot1");
                    totTwo = resultObj.getString("tot2");
                    entName = resultObj.getString("entname");
                    // optString never returns null, so status is "" when the key is absent and
                    // isRobot then returns false. Example: "status":"1" matches ROBOT_AGENT and
                    // enters the robot branch below.
                    status = resultObj.optString("status");
                    leaveTip = resultObj.optString("notetip");
                    if (ROBOT_AGENT.equals(status)) { //酷管家客服
                        robotWec = resultObj.optString("robotwec");
						RKServiceChatMessageManager.getInstance().parseRobotServiceInfo(jsonResult);
						// Status already holds "1" here; setStatus only rejects empty values, so
						// this call just stores it again.
						setStatus(RKServiceChat.ROBOT_AGENT);
                    }
                    
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            	
            	callBack.onSuccess();
            	
                RKCloudLog.w(TAG, "client init sdk success jsonResult = " + jsonResult);
            }
            
            @Override
            public void onFail(final int errorCode, final String message) {
                // Base-service failures are passed on with their code and message unchanged.
                callBack.onFail(errorCode, message);
            }
        });
		
	}
	
	/**
	 * 设置临时的groupId
	 * @param groupId
	 */
	public static void setGroupId(int groupId) {
		// Overrides the value taken at init until the next setGroupId or initServiceClient call.
		RKServiceChat.groupId = groupId;
	}
	
	/**
	 * 设置临时的agentId
	 */
	public static void setAgentId(int agentId) {
		RKServiceChat.agentId = agentId;
	}
	
    public static String getUid() {
        return RKServiceBase.getInstance().getUid();
	}
	
	public static int getGroupId() {
		return groupId;
	}
	
	public static int getAgentId() {
		return agentId;
	}
	
	public static String getWEC() {
		return wec;
	}
	
	public static String getTOTOne() {
		return totOne;
	}
	
	public static String getTOTTwo() {
	    return totTwo;
	}
	
	public static String getEntName() {
		return entName;
	}
	
	public static String getEnterpriseKey(){
		return enterpriseKey;
	}
	
	public static boolean isRobot() {
		// status cannot be null: it starts as AGENT, optString returns non-null, and setStatus
		// rejects empty input.
		return status.equals(ROBOT_AGENT);
	}
	
	public static void setStatus(String status) {
		// Null or empty input is ignored and the previous status is kept.
		if (TextUtils.isEmpty(status)) {
			return;
		}
		
		RKServiceChat.status = status;
	}
	
	public static String getRobotWEC() {
		return robotWec;
	}
	
	public static String getLeaveTip() {
	    return leaveTip;
	}
	
	/**
	 * 设置host和端口
	 */
	public static void setRootHost(String host, int port){
	    RKServiceBase.getInstance().setRootHost(host, port);
	}

	/**
	 * 在线客服反初始化
	 */
	public static synchronized void unInit() {
		// Request handling is released first, then the uid cache is cleared, then the base service
		// is shut down.
		RequestManager.getInstance().release();
		RKServiceChatConfigManager.unInit();
		RKServiceBase.getInstance().unInit();
	}
}
