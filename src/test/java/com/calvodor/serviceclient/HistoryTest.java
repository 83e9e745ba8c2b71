/*
 * Checks getHisMsg. After the app restarts into a restored chat, earlier messages are placed in
 * front of the current ones. History that names an agent missing from the agent list does not lead
 * to a request for /null.
 */
package com.calvodor.serviceclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.calvodor.serviceclient.entity.RKServiceChatBaseMessage;
import com.calvodor.serviceclient.entity.TextMessage;
import com.calvodor.serviceclient.entity.WelcomeMessage;

import org.junit.Test;

import java.util.List;

public class HistoryTest extends ChatTestBase {

    @Test
    public void historyPutsOlderMessagesInFront() throws Exception {
        WelcomeMessage welcome = loginWithAgent("ann");
        assertEquals(-1, send(TextMessage.buildMsg("first")));
        server.agentSendText(welcome.getSessionId(), "second");
        next(TextMessage.class);
        // The agent sends a video just before unInit and next never reads it. The later list holds
        // exactly four entries, so the video is not among them.
        server.agentSendFile(welcome.getSessionId(), "video", "clip.mp4", new byte[100], 0);
        RKServiceChat.unInit();

        // The app starts again: the open chat comes back (2014) and history fills in before it.
        login(PEOPLE, "ann", 0);
        assertEquals(RKServiceChatErrorCode.CHAT_RESTORE_SUCCESS, allot());
        // The restored chat still pushes a welcome, which ends up between the old history and the
        // new text.
        next(WelcomeMessage.class);
        assertEquals(-1, send(TextMessage.buildMsg("third")));
        Waiter<Object> history = new Waiter<Object>();
        chat.getHisMsg(history);
        history.succeeds("getHisMsg");

        // Expected order: first (sent), second (received), a welcome, then third.
        List<RKServiceChatBaseMessage> list = chat.getCurrMessageList();
        assertEquals(4, list.size());
        assertEquals("first", list.get(0).getContent());
        assertEquals(RKServiceChatBaseMessage.DIRECTION_SEND, list.get(0).getDirection());
        assertEquals("second", list.get(1).getContent());
        assertEquals(RKServiceChatBaseMessage.DIRECTION_RECEIVE, list.get(1).getDirection());
        assertEquals(WelcomeMessage.class, list.get(2).getClass());
        assertEquals("third", list.get(3).getContent());
    }

    @Test
    public void historyNamingAnUnlistedAgentAsksForNoAvatarAtNull() throws Exception {
        WelcomeMessage welcome = loginWithAgent("ann");
        server.agentSendText(welcome.getSessionId(), "hello");
        next(TextMessage.class);
        Waiter<Object> history = new Waiter<Object>();
        chat.getHisMsg(history);
        history.succeeds("getHisMsg");
        // Requests run one after another: once a later one is answered, the history's are done.
        Waiter<Object> rated = new Waiter<Object>();
        chat.evaluateService(1, rated);
        rated.succeeds("evaluateService");
        // The list of requested paths is used as the failure message, so an unexpected request
        // shows up in the report.
        assertFalse(server.getRequestedPaths().toString(), server.getRequestedPaths().contains("/null"));
    }
}
