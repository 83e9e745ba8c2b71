package com.calvodor.serviceclient;

import static org.junit.Assert.assertEquals;

import com.calvodor.serviceclient.interfaces.RKServiceChatInitCallBack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InitTest {

    @Test
    public void emptyEnterpriseKeyFailsWithFour() {
        final String[] failure = new String[1];
        RKServiceChat.initServiceClient(RuntimeEnvironment.getApplication(), "", "user1", 0, 0, new RKServiceChatInitCallBack() {
            @Override
            public void onSuccess() {
                failure[0] = "success";
            }

            @Override
            public void onFail(int errorCode, String errorDesc) {
                failure[0] = errorCode + ":" + errorDesc;
            }
        });
        assertEquals("4:", failure[0]);
    }
}
