package com.calvodor.serviceclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.calvodor.serviceclient.entity.RKServiceChatSession;
import com.calvodor.serviceclient.entity.TextMessage;
import com.calvodor.serviceclient.entity.WelcomeMessage;
import com.calvodor.serviceclient.storage.FileUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

public class StateTest extends ChatTestBase {

    @Test
    public void chatStateReads() throws Exception {
        login(PEOPLE, "ann", 0);
        assertEquals("Calvodor Store", chat.getCurrSessionName());
        assertEquals(-1, allot());
        next(WelcomeMessage.class);
        assertEquals(-1, send(TextMessage.buildMsg("hi")));
        server.agentSendText(chat.getCurrSessionId(), "hello");
        TextMessage answer = next(TextMessage.class);
        assertEquals(2, chat.getCurrMessageListByType(TextMessage.TYPE).size());
        assertEquals(1, chat.getCurrMessageListByType("WELCOME").size());
        assertEquals(answer, chat.getLastMsg());
    }

    @Test
    public void settingsKeepTheirValuesPerUser() throws Exception {
        login(PEOPLE, "ann", 0);
        RKServiceChatConfigManager.getInstance(RuntimeEnvironment.getApplication()).setVoicePlayModel(false);
        RKServiceChat.unInit();
        login(PEOPLE, "bob", 0);
        assertTrue(RKServiceChatConfigManager.getInstance(RuntimeEnvironment.getApplication()).getVoicePlayModel());
        RKServiceChat.unInit();
        login(PEOPLE, "ann", 0);
        assertFalse(RKServiceChatConfigManager.getInstance(RuntimeEnvironment.getApplication()).getVoicePlayModel());
    }

    @Test
    public void sessionSurvivesParcel() {
        Parcel parcel = Parcel.obtain();
        RKServiceChatSession.buildChatSession("chat7", "Alice").writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        RKServiceChatSession copy = RKServiceChatSession.CREATOR.createFromParcel(parcel);
        assertEquals("chat7", copy.getSessionId());
        assertEquals("Alice", copy.getSessionName());
    }

    @Test
    public void idsCountUpWithinASecond() throws Exception {
        login(PEOPLE, "Ann", 0);
        String[] first = FileUtils.generateId().split("-");
        String[] second = FileUtils.generateId().split("-");
        assertEquals("ann", first[0]);
        if (first[1].equals(second[1])) {
            assertEquals(Integer.parseInt(first[2]) + 1, Integer.parseInt(second[2]));
        } else {
            assertEquals("000", second[2]);
        }
    }

    @Test
    public void requestTypesHaveDistinctIds() throws Exception {
        Field[] types = Class.forName("com.calvodor.serviceclient.request.RequestType").getDeclaredFields();
        Set<Object> ids = new HashSet<Object>();
        for (Field type : types) {
            type.setAccessible(true);
            ids.add(type.get(null));
        }
        assertEquals(types.length, ids.size());
    }

    @Test
    public void copyDataTakesOnlyTheSameSerialNumber() throws Exception {
        loginWithAgent("ann");
        TextMessage mine = TextMessage.buildMsg("mine");
        TextMessage other = TextMessage.buildMsg("other");
        assertFalse(mine.copyData(other));
        assertEquals("mine", mine.getContent());
        other.setMsgSerialNum(mine.getMsgSerialNum());
        assertTrue(mine.copyData(other));
        assertEquals("other", mine.getContent());
    }
}
