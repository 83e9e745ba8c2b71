/*
 * Checks agent allotment against McsServer. A successful allotment sets the current session, the
 * agent info and a downloaded avatar. When the agents are busy, later users are queued, and their
 * place drops as chats end. Server refusals come back as SDK error codes. Each test logs in
 * through ChatTestBase and reads pushes from its queue.
 */
package com.calvodor.serviceclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.calvodor.serviceclient.entity.BlackListMessage;
import com.calvodor.serviceclient.entity.WaitMessage;
import com.calvodor.serviceclient.entity.WelcomeMessage;

import org.junit.Test;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

public class AllotTest extends ChatTestBase {

    @Test
    public void agentGivesWelcomeAndSession() throws Exception {
        WelcomeMessage welcome = loginWithAgent("ann");
        assertEquals("Hello, how can we help you today?", welcome.getContent());
        assertEquals("11", welcome.getSender());
        assertNotNull(chat.getCurrSessionId());
        assertEquals(chat.getCurrSessionId(), welcome.getSessionId());
        assertEquals("Alice", chat.getCurrSessionName());
        assertEquals(11, chat.getCurrServiceInfo().getServiceId());
        assertTrue(new File(avatar()).exists());
    }

    @Test
    public void avatarThatCannotBeHadIsAskedForTwice() throws Exception {
        // With group 2 and agent 22 the allotment still succeeds, and the client's avatar requests
        // go to /avatars/gone.png, which the loop below counts.
        login(PEOPLE, "ann", 2);
        RKServiceChat.setAgentId(22);
        assertEquals(-1, allot());
        // Checks up to 100 times at 100 ms intervals, about 10 seconds, until two requests are
        // seen. The half-second sleep after the loop gives any third attempt time to appear before
        // the exact count of 2 is checked.
        for (int i = 0; i < 100 && Collections.frequency(server.getRequestedPaths(), "/avatars/gone.png") < 2; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(500);
        assertEquals(2, Collections.frequency(server.getRequestedPaths(), "/avatars/gone.png"));
    }

    @Test
    public void fullAgentsQueueWithPlaceThenWelcome() throws Exception {
        // In group 1, ann gets agent 11 while bob and then carl get AGENT_WAIT. carl is second in
        // line, so his WaitMessage shows 2.
        login(PEOPLE, "ann", 1);
        assertEquals(-1, allot());
        RKServiceChat.unInit();
        login(PEOPLE, "bob", 1);
        assertEquals(RKServiceChatErrorCode.AGENT_WAIT, allot());
        RKServiceChat.unInit();
        login(PEOPLE, "carl", 1);
        assertEquals(RKServiceChatErrorCode.AGENT_WAIT, allot());
        WaitMessage wait = next(WaitMessage.class);
        assertEquals(2, wait.getWaitNum());
        Waiter<Integer> place = new Waiter<Integer>();
        // getWaitNum returns the same place as its Waiter result.
        chat.getWaitNum(wait, place);
        assertEquals(Integer.valueOf(2), place.succeeds("getWaitNum").result);

        // Ending the first chat listed for agent 11 moves bob out of the queue. The SDK updates
        // carl's WaitMessage in place to 1 and reports its serial number as changed.
        server.agentLeave(server.agentChats(11).get(0));
        assertEquals(wait.getMsgSerialNum(), changed.poll(10, TimeUnit.SECONDS));
        assertEquals(1, wait.getWaitNum());

        // A second ending frees agent 11 for carl. The welcome arrives, and the session id kept
        // from the wait message becomes the current session.
        server.agentLeave(server.agentChats(11).get(0));
        WelcomeMessage welcome = next(WelcomeMessage.class);
        assertEquals("11", welcome.getSender());
        assertEquals(wait.getSessionId(), chat.getCurrSessionId());
        assertEquals("Alice", chat.getCurrSessionName());
    }

    @Test
    public void serverCodesMapToSdkCodes() throws Exception {
        login(PEOPLE, "ann", 1);
        RKServiceChat.setAgentId(12);
        // Agent 12 gives AGENT_OFFLINE. After setting 0, the next allotment succeeds.
        assertEquals(RKServiceChatErrorCode.AGENT_OFFLINE, allot());
        RKServiceChat.setAgentId(0);
        assertEquals(-1, allot());
        next(WelcomeMessage.class);
        // After the server blacklists this chat and a BlackListMessage is pushed, a new allotment
        // is refused with AGENT_BLACK.
        server.agentBlacklist(chat.getCurrSessionId());
        next(BlackListMessage.class);
        assertEquals(RKServiceChatErrorCode.AGENT_BLACK, allot());
        Waiter<Object> rated = new Waiter<Object>();
        chat.evaluateService(5, rated);
        // The server refuses level 5, so the Waiter reports code 2 instead of -1.
        assertEquals(2, rated.await("rate with a level the server refuses"));
    }
}
