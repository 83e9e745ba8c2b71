/*
 * Checks explicit downloads of an image sent by the agent. The full file and the thumbnail are
 * fetched on request. A second request for the same message while the first is still running is
 * refused with code 10, and an unknown serial number gives CHAT_MMS_NOTEXIST.
 */
package com.calvodor.serviceclient;

import static org.junit.Assert.assertEquals;

import com.calvodor.serviceclient.entity.ImageMessage;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

public class DownloadTest extends ChatTestBase {

    private ImageMessage receiveImage() throws Exception {
        String chatId = loginWithAgent("ann").getSessionId();
        server.agentSendFile(chatId, "image", "map.png", Files.readAllBytes(image(400, 300).toPath()), 0);
        ImageMessage image = next(ImageMessage.class);
        // Waits for the change notice that follows the automatic thumbnail fetch, so that the
        // later size comparison starts from a finished thumbnail file.
        changed.poll(10, TimeUnit.SECONDS);
        return image;
    }

    @Test
    public void mediaFileAndThumbnailAreDownloaded() throws Exception {
        ImageMessage image = receiveImage();
        Waiter<Object> media = new Waiter<Object>();
        chat.downMediaFile(image.getMsgSerialNum(), media);
        media.succeeds("downMediaFile");
        // A complete download has the file size the message announced. Afterwards the message
        // shows status 7.
        assertEquals(image.getFileSize(), new File(image.getFilePath()).length());
        assertEquals(7, image.getStatus());

        // Kept before the explicit thumbnail download sets the path again, so the sizes of the two
        // files can be compared.
        String autoThumb = image.getThumbPath();
        Waiter<Object> thumb = new Waiter<Object>();
        chat.downThumbImage(image.getMsgSerialNum(), thumb);
        thumb.succeeds("downThumbImage");
        assertEquals(new File(autoThumb).length(), new File(image.getThumbPath()).length());
    }

    @Test
    public void downloadIsNotRepeatedWithinTwoMinutesAndUnknownIsRefused() throws Exception {
        ImageMessage image = receiveImage();
        Waiter<Object> first = new Waiter<Object>();
        Waiter<Object> again = new Waiter<Object>();
        // Holding the server keeps the first download in flight.
        synchronized (server) {
            chat.downMediaFile(image.getMsgSerialNum(), first);
            chat.downMediaFile(image.getMsgSerialNum(), again);
        }
        // The second call fails at once with code 10 while the first is held. The first completes
        // once the lock on the server is released.
        assertEquals(10, again.await("second download"));
        first.succeeds("first download");

        Waiter<Object> unknown = new Waiter<Object>();
        chat.downMediaFile("no-such-message", unknown);
        assertEquals(RKServiceChatErrorCode.CHAT_MMS_NOTEXIST, unknown.await("unknown download"));
    }
}
