/*
 * Drives the chat SDK from start to finish in one JUnit test under Robolectric. A McsServer is
 * started, the SDK's root host is pointed at it, and a callback copies every pushed message into a
 * blocking queue. Each step makes one SDK call with a fresh Waiter and settles it before the next
 * step, so login, allotment, sends, history, rating and logout happen strictly in order. Replies
 * that come as pushes, not through the Waiter, are taken from the queue by next, which gives up
 * after 10 seconds.
 */
import android.os.Environment;

import com.calvodor.serviceclient.ChatTestBase;
import com.calvodor.serviceclient.RKServiceChat;
import com.calvodor.serviceclient.RKServiceChatMessageManager;
import com.calvodor.serviceclient.Waiter;
import com.calvodor.serviceclient.entity.ImageMessage;
import com.calvodor.serviceclient.entity.RKServiceChatBaseMessage;
import com.calvodor.serviceclient.entity.TextMessage;
import com.calvodor.serviceclient.interfaces.RKServiceChatReceivedMsgCallBack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mcs.McsServer;

/**
 * The SDK used as an app would, against the server stand-in: log in, get an agent, chat with
 * text and an image, load history, rate the agent and log out. Run it with
 * mvn -B test -Dtest=ServiceChatExample
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceChatExample {

    /**
     * Filled by onReceivedMsgs and drained by next. A blocking queue lets next wait for a push
     * that has not come yet.
     */
    private final BlockingQueue<RKServiceChatBaseMessage> received = new LinkedBlockingQueue<RKServiceChatBaseMessage>();

    @Test
    public void chat() throws Exception {
        McsServer server = McsServer.start();
        System.out.println("server stand-in on " + server.getHost() + ":" + server.getPort());
        // Set before initServiceClient so that the login request already goes to this server.
        RKServiceChat.setRootHost(server.getHost(), server.getPort());
        // Marks external storage as mounted in Robolectric's shadow environment before any image
        // or avatar file is written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final RKServiceChatMessageManager chat = RKServiceChatMessageManager.getInstance();
        // Registered before login and allotment so that the welcome pushed after custAllotAgent
        // reaches the queue.
        chat.registerRKServiceChatReceivedMsgCallBack(new RKServiceChatReceivedMsgCallBack() {
            public void onReceivedMsgs(List<RKServiceChatBaseMessage> messages) {
                for (RKServiceChatBaseMessage msg : messages) {
                    System.out.println("  received " + msg.getType() + " from " + msg.getSender() + ": " + msg.getContent());
                    received.add(msg);
                }
            }

            public void onMsgHasChanged(String msgId) {
                System.out.println("  message changed: " + msgId);
            }

            public void onServiceHasChanged() {
                // Reads the agent from the manager when the change is reported, so it prints the
                // agent current at that moment.
                System.out.println("  agent now: " + chat.getCurrServiceInfo().getServiceName());
            }
        });

        System.out.println("1. log in to the people-first enterprise as user ann");
        Waiter<Object> init = new Waiter<Object>();
        // As in ChatTestBase.login, the fourth argument is the group id, here 0.
        RKServiceChat.initServiceClient(RuntimeEnvironment.getApplication(), "people-first-key", "ann", 0, 0, init);
        init.succeeds("initServiceClient");
        System.out.println("   logged in as " + RKServiceChat.getUid() + " to " + RKServiceChat.getEntName());

        System.out.println("2. ask for an agent");
        Waiter<Object> allot = new Waiter<Object>();
        // The welcome does not come back through the Waiter. It is pushed through onReceivedMsgs
        // and taken by next on the following line.
        chat.custAllotAgent(null, allot);
        allot.succeeds("custAllotAgent");
        RKServiceChatBaseMessage welcome = next("the welcome");
        System.out.println("   " + chat.getCurrSessionName() + " says: " + welcome.getContent());

        System.out.println("3. send a text; the agent answers");
        send(chat, TextMessage.buildMsg("Hello, where is my parcel?"), "the text");
        // Sends an agent reply into the current chat from the server side. The SDK has to deliver
        // it to the callback before next can return it.
        server.agentSendText(chat.getCurrSessionId(), "It left our store this morning.");
        next("the agent's answer");

        System.out.println("4. send a photo");
        // ChatTestBase.image writes a 640x480 PNG to a temp file. buildMsg reads its size and
        // makes the thumbnail whose path is printed below.
        ImageMessage image = ImageMessage.buildMsg(ChatTestBase.image(640, 480).getAbsolutePath());
        System.out.println("   image " + image.getImageWidth() + "x" + image.getImageHeight() + ", thumbnail " + image.getThumbPath());
        Waiter<Object> sent = send(chat, image, "the photo");
        // progress holds each percentage reported during the upload, and the last entry is the one
        // printed. This assumes at least one report was made.
        System.out.println("   upload progress reported " + sent.progress.size() + " times, up to " + sent.progress.get(sent.progress.size() - 1) + "%");

        System.out.println("5. load the history");
        Waiter<Object> history = new Waiter<Object>();
        chat.getHisMsg(history);
        history.succeeds("getHisMsg");
        for (RKServiceChatBaseMessage msg : chat.getCurrMessageList()) {
            // Direction 1 is printed as the user's own message; agent messages carry 2, as
            // ReceiveTest checks. When a message has no text content, its file path is printed
            // instead.
            System.out.println("   " + msg.getType() + " " + (msg.getDirection() == 1 ? "me" : "agent") + ": "
                    + (msg.getContent() != null ? msg.getContent() : msg.getFilePath()));
        }

        System.out.println("6. rate the agent, log out, end the login");
        Waiter<Object> rated = new Waiter<Object>();
        // The server accepts level 1. AllotTest shows that level 5 is refused with code 2.
        chat.evaluateService(1, rated);
        rated.succeeds("evaluateService");
        Waiter<Object> loggedOut = new Waiter<Object>();
        chat.custLogout(loggedOut);
        loggedOut.succeeds("custLogout");
        RKServiceChat.unInit();
        // The rating is looked up on the server by the session id kept from the welcome message,
        // not by asking the manager.
        System.out.println("   done: the chat was rated " + server.chatLevel(welcome.getSessionId()));
        server.stop();
    }

    /**
     * Sends one message, settles its Waiter, then prints the status the SDK set on that same
     * message object. It returns the Waiter so the caller can read the upload progress.
     */
    private static Waiter<Object> send(RKServiceChatMessageManager chat, RKServiceChatBaseMessage msg, String what) throws InterruptedException {
        Waiter<Object> sent = new Waiter<Object>();
        chat.sendChatMsg(msg, sent);
        sent.succeeds("send " + what);
        System.out.println("   sent " + what + ", status " + msg.getStatus());
        return sent;
    }

    /**
     * Returns the next pushed message in arrival order. poll returns null when 10 seconds pass
     * with nothing, and that case becomes an AssertionError naming what was expected.
     */
    private RKServiceChatBaseMessage next(String what) throws InterruptedException {
        RKServiceChatBaseMessage msg = received.poll(10, TimeUnit.SECONDS);
        if (msg == null) {
            throw new AssertionError(what + " did not arrive within 10 s");
        }
        return msg;
    }
}
