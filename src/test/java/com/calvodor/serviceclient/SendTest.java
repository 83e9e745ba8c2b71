/*
 * Checks sending from the user's side: text, images copied into the SDK's root folder with
 * thumbnails, voice clips whose length is read through MediaPlayer, and files with upload
 * progress. A failed send can be resent once a new agent is allotted. The SDK refuses messages
 * already sent, messages from another sender, incoming messages, and kinds it cannot send. The
 * send helper returns -1 on success or the SDK's error code.
 */
package com.calvodor.serviceclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import com.calvodor.serviceclient.entity.AudioMessage;
import com.calvodor.serviceclient.entity.FileMessage;
import com.calvodor.serviceclient.entity.ImageMessage;
import com.calvodor.serviceclient.entity.LeaveMessage;
import com.calvodor.serviceclient.entity.RKServiceChatBaseMessage;
import com.calvodor.serviceclient.entity.TextMessage;
import com.calvodor.serviceclient.entity.WaitMessage;
import com.calvodor.serviceclient.request.RequestManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

public class SendTest extends ChatTestBase {

    @Test
    public void textIsSent() throws Exception {
        loginWithAgent("ann");
        TextMessage text = TextMessage.buildMsg("Where is my parcel?");
        assertEquals(-1, send(text));
        // A successful send marks the same message object SEND_SENDED and makes it the manager's
        // last message.
        assertEquals(RKServiceChatBaseMessage.MSG_STATUS.SEND_SENDED, text.getStatus());
        assertEquals(text, chat.getLastMsg());
    }

    @Test
    public void imageIsCopiedWithThumbnailAndSent() throws Exception {
        loginWithAgent("ann");
        File photo = image(1000, 500);
        ImageMessage msg = ImageMessage.buildMsg(photo.getAbsolutePath());
        // buildMsg copies the picked photo into the images folder under RequestManager's root path
        // instead of using the original file.
        assertTrue(msg.getFilePath().startsWith(RequestManager.getRootPath() + "images/"));
        assertTrue(new File(msg.getFilePath()).exists());
        assertEquals(1000, msg.getImageWidth());
        BitmapFactory.Options thumb = new BitmapFactory.Options();
        thumb.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(msg.getThumbPath(), thumb);
        // A 1000x500 photo gets a 200x100 thumbnail: the width goes down to 200 and the height
        // keeps the proportion.
        assertEquals(200, thumb.outWidth);
        assertEquals(100, thumb.outHeight);
        assertEquals(-1, send(msg));
    }

    @Test
    public void thumbnailSizeFollowsTheSampleSize() throws Exception {
        loginWithAgent("ann");
        // Each row lists the source width and height, then the expected thumbnail width and
        // height. 450x300 becomes 200x133 (300*200/450, rounded down), 300x150 becomes 200x100,
        // and 150x100, already narrower than 200, keeps its size.
        int[][] sizes = {{450, 300, 200, 133}, {300, 150, 200, 100}, {150, 100, 150, 100}};
        for (int[] size : sizes) {
            ImageMessage msg = ImageMessage.buildMsg(image(size[0], size[1]).getAbsolutePath());
            BitmapFactory.Options thumb = new BitmapFactory.Options();
            thumb.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(msg.getThumbPath(), thumb);
            assertEquals(size[0] + "x" + size[1], size[2] + "x" + size[3], thumb.outWidth + "x" + thumb.outHeight);
        }
    }

    @Test
    public void voiceClipReadsItsDurationAndTooLongIsRefused() throws Exception {
        loginWithAgent("ann");
        File clip = blob("clip.amr", 4000);
        // Robolectric's MediaPlayer shadow reports 5400 ms for this path, which the SDK turns into
        // a duration of 5.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(5400, 0));
        AudioMessage voice = AudioMessage.buildMsg(clip.getAbsolutePath());
        assertEquals(5, voice.getDuration());
        assertEquals(-1, send(voice));

        File longClip = blob("long.amr", 4000);
        // 62000 ms gives a duration of 60, not 62.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(longClip.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(62000, 0));
        AudioMessage tooLong = AudioMessage.buildMsg(longClip.getAbsolutePath());
        assertEquals(60, tooLong.getDuration());
        // With the duration set by hand to 61, the send is refused with
        // CHAT_MMS_DURATION_EXCEED_LIMIT.
        tooLong.setDuration(61);
        assertEquals(RKServiceChatErrorCode.CHAT_MMS_DURATION_EXCEED_LIMIT, send(tooLong));
        // At 63000 ms, buildMsg returns null instead of giving 60.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(longClip.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(63000, 0));
        assertNull(AudioMessage.buildMsg(longClip.getAbsolutePath()));
    }

    @Test
    public void fileIsSentWithProgress() throws Exception {
        loginWithAgent("ann");
        FileMessage file = FileMessage.buildMsg(blob("manual.pdf", 200000).getAbsolutePath());
        assertEquals("manual.pdf", file.getFileName());
        Waiter<Object> sent = new Waiter<Object>();
        chat.sendChatMsg(file, sent);
        sent.succeeds("send a file");
        // A 200000-byte file reports progress more than once. The last value is 99, and the
        // message keeps 99 as its progress value.
        assertTrue(sent.progress.size() > 1);
        assertEquals(Integer.valueOf(99), sent.progress.get(sent.progress.size() - 1));
        assertEquals(99, ((FileMessage) chat.getLastMsg()).getProgressValue());
    }

    @Test
    public void failedMessageIsResent() throws Exception {
        loginWithAgent("ann");
        // Ending the chat from the agent side makes the next send fail with CHAT_MMS_SEND_FAILED
        // and marks the message SEND_FAILED.
        server.agentLeave(chat.getCurrSessionId());
        next(LeaveMessage.class);
        TextMessage text = TextMessage.buildMsg("are you there?");
        assertEquals(RKServiceChatErrorCode.CHAT_MMS_SEND_FAILED, send(text));
        assertEquals(RKServiceChatBaseMessage.MSG_STATUS.SEND_FAILED, text.getStatus());

        assertEquals(-1, allot());
        Waiter<Object> resent = new Waiter<Object>();
        // The resend after a new allotment uses the same message object: its status becomes
        // SEND_SENDED and the list holds it once, not twice.
        chat.reSendChatMsg(text, resent);
        resent.succeeds("reSendChatMsg");
        assertEquals(RKServiceChatBaseMessage.MSG_STATUS.SEND_SENDED, text.getStatus());
        int copies = 0;
        for (RKServiceChatBaseMessage msg : chat.getCurrMessageList()) {
            copies += msg == text ? 1 : 0;
        }
        assertEquals(1, copies);
    }

    @Test
    public void onlyNewOutgoingMessagesOfTheUserAreSent() throws Exception {
        loginWithAgent("ann");
        TextMessage sent = TextMessage.buildMsg("once");
        assertEquals(-1, send(sent));
        // Sending an already sent message again, a message from another sender, or an incoming
        // message gives code 3 in each case.
        assertEquals(3, send(sent));
        TextMessage other = TextMessage.buildMsg("not mine");
        other.setSender("bob");
        assertEquals(3, send(other));
        TextMessage incoming = TextMessage.buildMsg("incoming");
        incoming.setDirection(RKServiceChatBaseMessage.DIRECTION_RECEIVE);
        assertEquals(3, send(incoming));
        WaitMessage wait = WaitMessage.buildMsg(new JSONObject().put("chatid", chat.getCurrSessionId()));
        // A WaitMessage cannot be sent. It is refused with CHAT_MMS_NONSUPPORT and is not added to
        // the message list.
        assertEquals(RKServiceChatErrorCode.CHAT_MMS_NONSUPPORT, send(wait));
        assertFalse(chat.getCurrMessageList().contains(wait));
    }

    private static File blob(String name, int size) throws Exception {
        // Each blob gets its own temp directory so that the file keeps exactly the given name,
        // which FileMessage reports as its file name.
        File file = new File(Files.createTempDirectory("media").toFile(), name);
        FileOutputStream out = new FileOutputStream(file);
        // The content is all zero bytes; only the size and the name matter in these tests.
        out.write(new byte[size]);
        out.close();
        return file;
    }
}
