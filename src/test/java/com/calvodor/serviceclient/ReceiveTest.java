/*
 * Checks what the SDK delivers when the agent side acts on McsServer: text, images with automatic
 * thumbnails, audio and files, idle reminders, rating invitations, transfers to another agent or
 * into a queue, and the agent leaving. Each server call is followed by next with the expected
 * message class, so the order of pushes is part of what is checked.
 */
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
import java.util.Collections;
import java.util.concurrent.TimeUnit;

public class ReceiveTest extends ChatTestBase {

    @Test
    public void agentTextAndMediaArrive() throws Exception {
        String chatId = loginWithAgent("ann").getSessionId();
        server.agentSendText(chatId, "Hello Ann");
        TextMessage text = next(TextMessage.class);
        assertEquals("Hello Ann", text.getContent());
        assertEquals("11", text.getSender());
        // Direction 2 marks a message received from the agent.
        assertEquals(2, text.getDirection());

        server.agentSendFile(chatId, "image", "map.png", Files.readAllBytes(image(400, 300).toPath()), 0);
        ImageMessage image = next(ImageMessage.class);
        assertEquals(400, image.getImageWidth());
        // The image is pushed first. The change notice carrying its serial number comes
        // afterwards, and by then the thumbnail file exists.
        assertEquals(image.getMsgSerialNum(), changed.poll(10, TimeUnit.SECONDS));
        assertTrue(new File(image.getThumbPath()).exists());

        // The last argument is the clip length, which comes back from getDuration as 7.
        server.agentSendFile(chatId, "audio", "hello.amr", new byte[3000], 7);
        AudioMessage audio = next(AudioMessage.class);
        assertEquals(7, audio.getDuration());
        assertEquals(chatId, audio.getSessionId());
        server.agentSendFile(chatId, "file", "terms.pdf", new byte[5000], 0);
        FileMessage file = next(FileMessage.class);
        assertEquals("terms.pdf", file.getFileName());
        assertEquals(5000, file.getFileSize());
        assertEquals(chatId, file.getSessionId());
    }

    @Test
    public void agentSideNoticesArrive() throws Exception {
        String chatId = loginWithAgent("ann").getSessionId();
        server.agentIdleReminder(chatId);
        // The first reminder carries getTOTOne and a false timeout flag. The second reminder
        // carries getTOTTwo.
        TimeOutMessage first = next(TimeOutMessage.class);
        assertEquals(RKServiceChat.getTOTOne(), first.getContent());
        assertFalse(first.getTimeOutFlag());
        server.agentIdleReminder(chatId);
        assertEquals(RKServiceChat.getTOTTwo(), next(TimeOutMessage.class).getContent());

        server.agentInviteRating(chatId);
        assertEquals("客服-Alice邀请您评价", next(EvaluateMessage.class).getContent());

        // A transfer to agent 21 opens a new chat on the server. The SDK moves its current session
        // and agent info to that chat.
        server.agentTransfer(chatId, 21);
        TransforMessage transfer = next(TransforMessage.class);
        assertEquals("已为您转接至客服Carol", transfer.getContent());
        String newChatId = server.agentChats(21).get(0);
        assertEquals(newChatId, chat.getCurrSessionId());
        assertEquals(21, chat.getCurrServiceInfo().getServiceId());

        // Waits for agent 21's avatar so its path can be compared with the one in the leave
        // message.
        String avatar = avatar();

        // One poll brings Carol's text and a late one from the ended chat.
        synchronized (server) {
            server.agentSendText(newChatId, "Carol here");
            server.agentSendText(chatId, "late");
        }
        // The late text from the ended chat never reaches the queue: the message after Carol's
        // text is the leave notice.
        assertEquals("Carol here", next(TextMessage.class).getContent());
        server.agentLeave(newChatId);
        LeaveMessage leave = next(LeaveMessage.class);
        assertEquals("客服Carol已离开，会话结束", leave.getContent());
        // The agent info carried by the leave message points to the avatar that was downloaded
        // earlier.
        assertEquals(avatar, leave.getServiceInfo().getServiceThumbPath());

        // Alice and Carol are listed with their avatars: a new chat with Alice asks for neither again.
        int avatars = Collections.frequency(server.getRequestedPaths(), "/avatars/placeholder.png");
        assertEquals(-1, allot());
        assertEquals(-1, send(TextMessage.buildMsg("back again")));
        assertEquals(avatars, Collections.frequency(server.getRequestedPaths(), "/avatars/placeholder.png"));
    }

    @Test
    public void transferToQueueWaitsForTheNewGroup() throws Exception {
        String chatId = loginWithAgent("ann").getSessionId();
        // Moves the chat into group 2's queue. A WaitMessage at place 1 arrives, the SDK's group
        // id becomes 2, and a new session replaces the old one.
        server.agentTransferToQueue(chatId, 2, 0);
        WaitMessage wait = next(WaitMessage.class);
        assertEquals(1, wait.getWaitNum());
        assertEquals(2, RKServiceChat.getGroupId());
        assertFalse(chatId.equals(chat.getCurrSessionId()));
    }
}
