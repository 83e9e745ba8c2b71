/*
 * Shared setup and helpers for the SDK tests. Before each test a McsServer is started, the SDK is
 * pointed at it, and the test object registers itself as the callback. Pushed messages and change
 * notices then go into two blocking queues, which tests drain in order. After each test the SDK is
 * uninitialised and then the server stops. The helpers wrap each asynchronous SDK call in a Waiter
 * and either require success or return its error code, with -1 meaning success.
 */
package com.calvodor.serviceclient;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.text.TextUtils;

import com.calvodor.serviceclient.entity.RKServiceChatBaseMessage;
import com.calvodor.serviceclient.entity.WelcomeMessage;
import com.calvodor.serviceclient.interfaces.RKServiceChatReceivedMsgCallBack;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mcs.McsServer;

/** Each test gets its own server stand-in, with the SDK pointed at it and its pushes collected. */
@RunWith(RobolectricTestRunner.class)
public abstract class ChatTestBase implements RKServiceChatReceivedMsgCallBack {

    /**
     * Enterprise keys known to McsServer. A PEOPLE login leaves isRobot false and a ROBOT login
     * leaves it true, as InitTest and RobotTest check.
     */
    protected static final String PEOPLE = "people-first-key";
    protected static final String ROBOT = "robot-first-key";

    protected McsServer server;
    protected final RKServiceChatMessageManager chat = RKServiceChatMessageManager.getInstance();
    protected final BlockingQueue<RKServiceChatBaseMessage> received = new LinkedBlockingQueue<RKServiceChatBaseMessage>();
    /**
     * Holds the message serial numbers passed to onMsgHasChanged, for example an image whose
     * thumbnail has arrived or a wait message whose place changed.
     */
    protected final BlockingQueue<String> changed = new LinkedBlockingQueue<String>();

    @Before
    public void startServer() throws Exception {
        server = McsServer.start();
        RKServiceChat.setRootHost(server.getHost(), server.getPort());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered after the host is set and before any login, so pushes from the first
        // allotment are captured.
        chat.registerRKServiceChatReceivedMsgCallBack(this);
    }

    @After
    public void stopServer() {
        // JUnit runs this even after a failed test, so the next test does not start with a login
        // left over.
        RKServiceChat.unInit();
        server.stop();
    }

    public void onReceivedMsgs(List<RKServiceChatBaseMessage> messages) {
        // addAll keeps the order of the batch, so next returns messages in the order the SDK
        // delivered them.
        received.addAll(messages);
    }

    public void onMsgHasChanged(String msgId) {
        changed.add(msgId);
    }

    public void onServiceHasChanged() {
    }

    protected void login(String key, String uid, int groupId) throws InterruptedException {
        // Clears pushes left from an earlier login so that next only sees this login's messages.
        // Change notices in changed are not cleared.
        received.clear();
        Waiter<Object> init = new Waiter<Object>();
        // The fourth argument is the group id; the fifth is 0 in this helper.
        RKServiceChat.initServiceClient(RuntimeEnvironment.getApplication(), key, uid, groupId, 0, init);
        init.succeeds("login " + uid);
    }

    /** Asks for an agent and returns the error code, -1 when one was given. */
    protected int allot() throws InterruptedException {
        Waiter<Object> allot = new Waiter<Object>();
        chat.custAllotAgent(null, allot);
        return allot.await("custAllotAgent");
    }

    protected WelcomeMessage loginWithAgent(String uid) throws InterruptedException {
        login(PEOPLE, uid, 0);
        // A PEOPLE login in group 0 is expected to get an agent at once, so the first pushed
        // message must be the welcome.
        assertTrue(allot() == -1);
        return next(WelcomeMessage.class);
    }

    /** The next message that the SDK hands to the app, which must be of the given kind. */
    protected <T> T next(Class<T> type) throws InterruptedException {
        // A null from poll means nothing came within 10 seconds and fails the first assertion. A
        // message of another kind fails the second assertion, which names what came instead.
        RKServiceChatBaseMessage msg = received.poll(10, TimeUnit.SECONDS);
        assertNotNull(type.getSimpleName() + " did not arrive", msg);
        assertTrue("expected " + type.getSimpleName() + ", got " + msg, type.isInstance(msg));
        return type.cast(msg);
    }

    /** The current agent's local avatar once its download has ended, waiting up to 10 s. */
    protected String avatar() throws InterruptedException {
        // Checks up to 100 times at 100 ms intervals. If the path is still empty after that, the
        // empty value is returned as it is.
        for (int i = 0; i < 100 && TextUtils.isEmpty(chat.getCurrServiceInfo().getServiceThumbPath()); i++) {
            Thread.sleep(100);
        }
        return chat.getCurrServiceInfo().getServiceThumbPath();
    }

    protected int send(RKServiceChatBaseMessage msg) throws InterruptedException {
        Waiter<Object> sent = new Waiter<Object>();
        chat.sendChatMsg(msg, sent);
        return sent.await("send");
    }

    /** A plain PNG photo of the given size, as an app would pick one. */
    public static File image(int width, int height) throws Exception {
        File file = File.createTempFile("photo", ".png");
        // A solid blue ARGB_8888 bitmap is encoded as PNG, which ignores the quality value, so the
        // file decodes back to exactly width by height.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // The stream is closed before the file is returned, so its bytes are on disk when the SDK
        // reads them.
        out.close();
        return file;
    }
}
