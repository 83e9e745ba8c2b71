/*
 * Checks initServiceClient. A known key with a named user fills in the enterprise name and texts.
 * An unknown or empty key gives ENTERPRISE_KEY_NOTEXIST. A null user gets an id from the server
 * that starts with guest. After unInit, sends and allotments fail with code 4.
 */
package com.calvodor.serviceclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvodor.serviceclient.entity.TextMessage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class InitTest extends ChatTestBase {

    @Test
    public void namedUserLogsInAndUnknownKeyFails() throws Exception {
        login(PEOPLE, "Ann", 0);
        assertEquals("Ann", RKServiceChat.getUid());
        assertEquals("Calvodor Store", RKServiceChat.getEntName());
        // These getters return the welcome text and the first idle-reminder text that the server
        // sent for this enterprise at login.
        assertEquals("Hello, how can we help you today?", RKServiceChat.getWEC());
        assertEquals("Are you still there? The chat ends soon without an answer.", RKServiceChat.getTOTOne());
        assertFalse(RKServiceChat.isRobot());

        Waiter<Object> unknown = new Waiter<Object>();
        RKServiceChat.initServiceClient(RuntimeEnvironment.getApplication(), "no-such-key", "ann", 0, 0, unknown);
        assertEquals(RKServiceChatErrorCode.ENTERPRISE_KEY_NOTEXIST, unknown.await("init with an unknown key"));
    }

    @Test
    public void anonymousUserGetsAnIdFromTheServer() throws Exception {
        login(PEOPLE, null, 0);
        assertTrue(RKServiceChat.getUid(), RKServiceChat.getUid().startsWith("guest"));
    }

    @Test
    public void emptyEnterpriseKeyFailsAsMissingKey() throws Exception {
        Waiter<Object> init = new Waiter<Object>();
        RKServiceChat.initServiceClient(RuntimeEnvironment.getApplication(), "", "ann", 0, 0, init);
        // failed is read straight after the call with no waiting, so the empty key has to be
        // rejected during the call itself.
        assertEquals(RKServiceChatErrorCode.ENTERPRISE_KEY_NOTEXIST, init.failed);
    }

    @Test
    public void requestsAfterUnInitFailWithFour() throws Exception {
        loginWithAgent("ann");
        // The message is built while logged in. After unInit, sending it returns 4, and asking for
        // an agent returns 4 as well.
        TextMessage text = TextMessage.buildMsg("still there?");
        RKServiceChat.unInit();
        assertEquals(4, send(text));
        assertEquals(4, allot());
    }
}
