/*
 * Receives incoming chat events: a batch of new messages, a content change to one message
 * identified by its id, and a switch of the active customer service agent.
 */
package com.calvodor.serviceclient.interfaces;

import com.calvodor.serviceclient.entity.RKServiceChatBaseMessage;

import java.util.List;

public interface RKServiceChatReceivedMsgCallBack
{
    /**
     * 从服务器上拉取到新消息
     */
    void onReceivedMsgs(List<RKServiceChatBaseMessage> messages);

    /**
     * 消息内容发生改变
     */
    void onMsgHasChanged(String msgId);

    /**
     * 客服已经切换活跃状态资源
     */
    void onServiceHasChanged();
}
