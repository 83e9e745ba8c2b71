package com.calvodor.serviceclient;

import com.calvodor.multimediaservice.sdkbase.RKServiceErrorCode;

/**
 * sdk错误编码
 *
 */
public class RKServiceChatErrorCode extends RKServiceErrorCode {
    
    /** 信息发送失败 **/
    public static final int CHAT_MMS_SEND_FAILED = 2001;
    
    /** 信息尺寸过大 **/
    public static final int CHAT_MMS_SIZE_EXCEED_LIMIT = 2002;
    
    /** 信息文件不存在**/
    public static final int CHAT_MMS_NOTEXIST = 2003;
    
    /** SDK key不存在**/
    public static final int ENTERPRISE_KEY_NOTEXIST = 2004;  
    
    /** 信息文件时间过长**/
    public static final int CHAT_MMS_DURATION_EXCEED_LIMIT = 2005;
    
    /**信息文件是不支持的格式**/
    public static final int CHAT_MMS_NONSUPPORT = 2006;
    
    /**获取信息附件失败**/
    public static final int MMS_GET_FAILED = 2007;
    
    /**排队中**/
    public static final int AGENT_WAIT = 2008;
    
    /**客服忙，发送失败**/
    public static final int AGENT_FULL = 2009;
    
    
    /**坐席拒接 **/
    public static final int CHAT_AGENT_REFUSED = 2010;
    
    /**坐席离线**/
    public static final int AGENT_OFFLINE = 2011;
    
    
    /**非法的企业key**/
    public static final int ILLEGAL_ENTERPRISE_KEY = 2012;
    
    /**Agent重复登录AGENT_USER_EXIST**/
    public static final int AGENT_USER_EXIST = 2013;
    
    /**聊天记录恢复结束**/
    public static final int CHAT_RESTORE_SUCCESS = 2014;
    
    /**被管理员加入黑名单**/
    public static final int AGENT_BLACK = 2015;
}
