/*
 * Follows a robot-first login. The robot's welcome is already in the message list at login,
 * questions go through sendMmsToRobot and come back as pushed RobotTextMessage answers, and an
 * allotment hands the user over to a human agent.
 */
package com.calvodor.serviceclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvodor.serviceclient.entity.RobotTextMessage;
import com.calvodor.serviceclient.entity.RobotToAgentMessage;
import com.calvodor.serviceclient.entity.WelcomeMessage;

import org.json.JSONArray;
import org.junit.Test;

public class RobotTest extends ChatTestBase {

    private RobotTextMessage ask(String text) throws Exception {
        Waiter<Object> sent = new Waiter<Object>();
        chat.sendMmsToRobot(RobotTextMessage.buildMsg(text), sent);
        sent.succeeds("sendMmsToRobot " + text);
        return next(RobotTextMessage.class);
    }

    @Test
    public void robotAnswersThenHandsOverToAPerson() throws Exception {
        login(ROBOT, "ann", 0);
        assertTrue(RKServiceChat.isRobot());
        // No allotment is needed here: the welcome is the first entry of the list right after
        // login.
        WelcomeMessage robotWelcome = (WelcomeMessage) chat.getCurrMessageList().get(0);
        assertEquals(RKServiceChat.getRobotWEC(), robotWelcome.getContent());
        assertEquals("TravelBot", chat.getCurrSessionName());

        RobotTextMessage list = ask("booking");
        // With HAS_QUESTION the content is a JSON array of choices, two in this case.
        assertEquals(RobotTextMessage.HAS_QUESTION, list.getmAnstype());
        assertEquals(2, new JSONArray(list.getContent()).length());
        // After that answer, buildMsg for the text 2 carries question id 102, so a number picks
        // from the last list. After a NO_QUESTION answer, the same text maps to 0.
        assertEquals("102", RobotTextMessage.buildMsg("2").getmRobotQid());
        assertEquals("Open My trips and choose Cancel; refunds take five days.", ask("2").getContent());
        RobotTextMessage none = ask("weather");
        assertEquals(RobotTextMessage.NO_QUESTION, none.getmAnstype());
        assertEquals("0", RobotTextMessage.buildMsg("2").getmRobotQid());

        // Allotting from a robot chat pushes a RobotToAgentMessage and then the human agent's
        // welcome. After that, isRobot is false.
        assertEquals(-1, allot());
        next(RobotToAgentMessage.class);
        assertEquals("An agent is with you now.", next(WelcomeMessage.class).getContent());
        assertFalse(RKServiceChat.isRobot());
        assertEquals("Dave", chat.getCurrSessionName());
    }
}
