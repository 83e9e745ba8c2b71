package com.calvodor.serviceclient;

import android.content.Context;

import com.calvodor.serviceclient.request.RequestManager;
import com.calvodor.serviceclient.entity.RKServiceChatBaseMessage;
import com.calvodor.serviceclient.entity.RKServiceChatService;
import com.calvodor.serviceclient.entity.RobotTextMessage;
import com.calvodor.serviceclient.entity.WaitMessage;
import com.calvodor.serviceclient.interfaces.RKServiceChatReceivedMsgCallBack;
import com.calvodor.serviceclient.interfaces.RKServiceChatRequestCallBack;

import java.util.List;

/**
 * 聊天管理器类:负责在线客服的消息发送，消息接收等
 * 
 */
public abstract class RKServiceChatMessageManager {
	
    /**
     * Every call returns the instance held by RequestManager, not a new object.
     */
    public static RKServiceChatMessageManager getInstance() {
        return RequestManager.getManager();
    }
	
	/** 
	 * 初始服务框架（使用SDK中所有功能前，必须先正确调用此方法）
	 * @param context 关联的上下文
	 *  */
	public abstract boolean initialize(Context context);
    
	/**
	 * 获取历史消息

	 * @param requestCallBack
	 */
    public abstract void getHisMsg(RKServiceChatRequestCallBack requestCallBack);
	
    /**
     * 获取自定义登录后分配的坐席信息
     * @param chatId 会话id，可为空
     * @param requestCallBack
     */
	public abstract void custAllotAgent(final String chatId,
			final RKServiceChatRequestCallBack requestCallBack);
	
	/**
	 * 客户登出
	 * @param requestCallBack
	 */
	public abstract void custLogout(final RKServiceChatRequestCallBack requestCallBack);
	
	/**
	 * 重发消息
	 * @param message
	 * @param requestCallBack
	 */
	public abstract void reSendChatMsg(final RKServiceChatBaseMessage message,
			final RKServiceChatRequestCallBack requestCallBack);
	
	/**
	 * 发送消息
	 * @param message
	 * @param requestCallBack
	 */
    public abstract void sendChatMsg(final RKServiceChatBaseMessage message,
            final RKServiceChatRequestCallBack requestCallBack);
	
    /**
     * 下载多媒体文件
     * @param serialNum                     需要下载媒体文件的消息序列号
     * @param requestCallBack
     */
    public abstract void downMediaFile(String serialNum, final RKServiceChatRequestCallBack requestCallBack);
    
    /**
     * 下载图片缩略图
     * @param serialNum                     需要下载缩略图的消息序列号
     * @param requestCallBack
     */
    public abstract void downThumbImage(String serialNum, final RKServiceChatRequestCallBack requestCallBack);
    
    /**
     * 评价客服
     * @param evaluation                      评价类型id
     * @param requestCallBack
     */
    public abstract void evaluateService(int evaluation, final RKServiceChatRequestCallBack requestCallBack);
    
    /**
     * 留言
     * @param realName
     * @param phone
     * @param email
     * @param content
     * @param requestCallBack
     */
	public abstract void leaveMessageToService(String realName, String phone, String email, String content,
			final RKServiceChatRequestCallBack requestCallBack);
	
    /**
     * 注册此回调用于接收消息
     */
	public abstract void registerRKServiceChatReceivedMsgCallBack(RKServiceChatReceivedMsgCallBack receivedMsgCallBack);
	
	/**
	 * 发送消息到机器人
	 * @param message
	 * @param requestCallBack
	 */
    public abstract void sendMmsToRobot(final RobotTextMessage message,
            final RKServiceChatRequestCallBack requestCallBack);
    
    /**
     * 获取输入文本的最大长度
     * @return
     */
    public abstract int getTextMaxLength();
    
	/**
	 * 获取语音的最大时长
	 * @return
	 */
	public abstract int getAudioMaxDuration();
	
    /**
     * 获取文件的最大值
     * @return
     */
    public abstract long getMediaMmsMaxSize();
	
	/**
	 * 获取客服基本信息
	 */
	public abstract RKServiceChatService getCurrServiceInfo();
	
	/**
	 * 获取当前聊天列表
	 */
	public abstract List<RKServiceChatBaseMessage> getCurrMessageList();
	
	/**
	 * 获取最后一条信息
	 * @return
	 */
    public abstract RKServiceChatBaseMessage getLastMsg();
	
	/**
	 * 根据条件筛选出列表
	 * @param category
	 * @return
	 */
	public abstract List<RKServiceChatBaseMessage> getCurrMessageListByType(final String category);
	
	
    /**
     *  获取当前会话ID
     */
	public abstract String getCurrSessionId();
	
	/**
	 * 获取当前会话名称
	 */
	public abstract String getCurrSessionName();
	
    /**
     * 开启、关闭 输出调试日志（此接口主要用来辅助调试sdk）
     * @param isDebugMode [true:开启调试模式 false:关闭调试模式]
     */
    public abstract void setDebugModel(final boolean isDebugMode);
    
    /**
     *获取等待人数 
     */
    public abstract void getWaitNum(final WaitMessage message,
            final RKServiceChatRequestCallBack<Integer> requestCallBack);
    
    /**
     * 解析酷管家回传值
     * @param jsonResult 酷管家返回值
     */
    public abstract void parseRobotServiceInfo(String jsonResult);
}
