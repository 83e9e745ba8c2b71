package com.calvodor.serviceclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ServiceTest extends ChatTestBase {

    @Test
    public void agentIsRated() throws Exception {
        String chatId = loginWithAgent("ann").getSessionId();
        Waiter<Object> rated = new Waiter<Object>();
        chat.evaluateService(3, rated);
        rated.succeeds("evaluateService");
        assertEquals(3, server.chatLevel(chatId));
    }

    @Test
    public void messageIsLeftOnlyWithPhoneOrMail() throws Exception {
        loginWithAgent("ann");
        Waiter<Object> refused = new Waiter<Object>();
        chat.leaveMessageToService("Ann", null, "", "Please call me back.", refused);
        Waiter<Object> left = new Waiter<Object>();
        chat.leaveMessageToService("Ann", "555-0101", null, "Please call me back.", left);
        left.succeeds("leaveMessageToService");
        assertEquals(-1, refused.failed);
        assertEquals(1, server.agentNotes(11).size());
        assertEquals("555-0101", server.agentNotes(11).get(0).getString("tel"));
    }

    @Test
    public void logoutFreesTheAgent() throws Exception {
        loginWithAgent("ann");
        assertFalse(server.agentChats(11).isEmpty());
        Waiter<Object> out = new Waiter<Object>();
        chat.custLogout(out);
        out.succeeds("custLogout");
        assertTrue(server.agentChats(11).isEmpty());
    }
}
