package com.calvodor.serviceclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvodor.serviceclient.entity.AudioMessage;
import com.calvodor.serviceclient.entity.EvaluateMessage;
import com.calvodor.serviceclient.entity.FileMessage;
import com.calvodor.serviceclient.entity.ImageMessage;
import com.calvodor.serviceclient.entity.LeaveMessage;
import com.calvodor.serviceclient.entity.TextMessage;
import com.calvodor.serviceclient.entity.TimeOutMessage;
import com.calvodor.serviceclient.entity.TransforMessage;
import com.calvodor.serviceclient.entity.WaitMessage;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

public class ReceiveTest extends ChatTestBase {

    @Test
    public void agentTextAndMediaArrive() throws Exception {
        String chatId = loginWithAgent("ann").getSessionId();
        server.agentSendText(chatId, "Hello Ann");
        TextMessage text = next(TextMessage.class);
        assertEquals("Hello Ann", text.getContent());
        assertEquals("11", text.getSender());
        assertEquals(2, text.getDirection());

        server.agentSendFile(chatId, "image", "map.png", Files.readAllBytes(image(400, 300).toPath()), 0);
        ImageMessage image = next(ImageMessage.class);
        assertEquals(400, image.getImageWidth());
        assertEquals(image.getMsgSerialNum(), changed.poll(10, TimeUnit.SECONDS));
        assertTrue(new File(image.getThumbPath()).exists());

        server.agentSendFile(chatId, "audio", "hello.amr", new byte[3000], 7);
        assertEquals(7, next(AudioMessage.class).getDuration());
        server.agentSendFile(chatId, "file", "terms.pdf", new byte[5000], 0);
        FileMessage file = next(FileMessage.class);
        assertEquals("terms.pdf", file.getFileName());
        assertEquals(5000, file.getFileSize());
    }

    @Test
    public void agentSideNoticesArrive() throws Exception {
        String chatId = loginWithAgent("ann").getSessionId();
        server.agentIdleReminder(chatId);
        TimeOutMessage first = next(TimeOutMessage.class);
        assertEquals(RKServiceChat.getTOTOne(), first.getContent());
        assertFalse(first.getTimeOutFlag());
        server.agentIdleReminder(chatId);
        assertEquals(RKServiceChat.getTOTTwo(), next(TimeOutMessage.class).getContent());

        server.agentInviteRating(chatId);
        assertEquals("客服-Alice邀请您评价", next(EvaluateMessage.class).getContent());

        server.agentTransfer(chatId, 21);
        TransforMessage transfer = next(TransforMessage.class);
        assertEquals("已为您转接至客服Carol", transfer.getContent());
        String newChatId = server.agentChats(21).get(0);
        assertEquals(newChatId, chat.getCurrSessionId());
        assertEquals(21, chat.getCurrServiceInfo().getServiceId());

        server.agentSendText(newChatId, "Carol here");
        assertEquals("Carol here", next(TextMessage.class).getContent());
        server.agentLeave(newChatId);
        assertEquals("客服Carol已离开，会话结束", next(LeaveMessage.class).getContent());
    }

    @Test
    public void transferToQueueWaitsForTheNewGroup() throws Exception {
        String chatId = loginWithAgent("ann").getSessionId();
        server.agentTransferToQueue(chatId, 2, 0);
        WaitMessage wait = next(WaitMessage.class);
        assertEquals(1, wait.getWaitNum());
        assertEquals(2, RKServiceChat.getGroupId());
        assertFalse(chatId.equals(chat.getCurrSessionId()));
    }
}
