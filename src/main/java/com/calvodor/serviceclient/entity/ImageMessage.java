/*
 * Builds image chat messages, either from a received JSON payload or from a local file the user is
 * sending. For an outgoing image, buildMsg checks the session, the sender and the file, moves or
 * copies the file into the app's images directory, and writes a JPEG thumbnail that fits within
 * 200×200 and is rotated by the EXIF orientation. It then reads the full image size into the
 * message fields and a JSON extension. createThumbnail uses calcSampleSize to shrink the decode
 * and getExifRotation to find the angle. An outgoing message with no thumbnail is rejected, so a
 * file that BitmapFactory cannot decode yields null.
 */
package com.calvodor.serviceclient.entity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.text.TextUtils;

import com.calvodor.multimediaservice.sdkbase.RKServiceBase;
import com.calvodor.multimediaservice.sdkbase.util.RKCloudLog;
import com.calvodor.serviceclient.RKServiceChat;
import com.calvodor.serviceclient.RKServiceChatMessageManager;
import com.calvodor.serviceclient.request.RequestManager;
import com.calvodor.serviceclient.storage.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

/** 图片消息  */
public class ImageMessage extends RKServiceChatBaseMessage {
    private static final String TAG = ImageMessage.class.getSimpleName();
	
	public static final String TYPE = "IMAGE"; // 图片类型
	public static final String MIME = "MMS";

	/**
	 * Package-private, so code outside this package gets instances through the static builders.
	 */
	ImageMessage() {}

	@Override
	public String getType() {
		return TYPE;
	}
	
	@Override
	public String getThumbPath() {
		return thumbPath;
	}
	
	@Override
	public String getFilePath() {
		return filePath;
	}
	
	@Override
	public long getFileSize() {
		return fileSize;
	}
	
	@Override
	public int getImageWidth() {
		return imageWidth;
	}
	
	@Override
	public int getImageHeight() {
		return imageHeight;
	}

    /** 接收到的图片消息
     * @param jsonObj
     * @param serviceInfo
     * @return */
    public static ImageMessage buildReceivedMsg(JSONObject jsonObj, RKServiceChatService serviceInfo) {
        // optString gives "" and optLong gives 0 for missing keys, so an absent field shows up as
        // empty in the check below.
        String sessionId = jsonObj.optString("chatid");
        String msgSerialNum = jsonObj.optString("msgid");
        String sender = jsonObj.optString("sender");
        long msgTime = jsonObj.optLong("time");
        // A message without a chat id, sender or message id is dropped as null rather than built
        // partially.
        if (TextUtils.isEmpty(sessionId) || TextUtils.isEmpty(sender) || TextUtils.isEmpty(msgSerialNum)) {
            RKCloudLog.d(TAG, "buildReceivedMsg--params are error.");
            return null;
        }

        ImageMessage msgObj = new ImageMessage();
        msgObj.msgSerialNum = msgSerialNum;
        msgObj.sessionId = sessionId;
        msgObj.sender = sender;

        // 自己发出的消息视为已读
        if (sender.equalsIgnoreCase(RKServiceChat.getUid())) {
            msgObj.direction = DIRECTION_SEND;
            msgObj.status = MSG_STATUS.READED;
        } else {
            msgObj.direction = DIRECTION_RECEIVE;
            msgObj.status = MSG_STATUS.RECEIVE_RECEIVED;
        }

        // Only the remote paths come from the payload; this builder leaves the local filePath and
        // thumbPath unset.
        msgObj.dfsThumbPath = jsonObj.optString("fpthumb");
        msgObj.dfsFilePath = jsonObj.optString("fp");
        // msgTime is in seconds and createdTime in milliseconds; a missing or zero "time" becomes
        // the current time in seconds.
        msgObj.msgTime = msgTime > 0 ? msgTime : (System.currentTimeMillis() / 1000);
        msgObj.createdTime = System.currentTimeMillis();
        // Size, width and height default to 0 when the keys are absent.
        msgObj.fileSize = jsonObj.optLong("size");
        msgObj.imageWidth = jsonObj.optInt("width");
        msgObj.imageHeight = jsonObj.optInt("height");
        msgObj.serviceObj = serviceInfo;

        return msgObj;
    }

    /**build image message
     * @param mediaPath
     * @return */
    public static ImageMessage buildMsg(String mediaPath) {
        String sender = RKServiceChat.getUid();
        String sessionId = RKServiceChatMessageManager.getInstance().getCurrSessionId();
        // The session id must be non-empty and at most 50 characters.
        if (TextUtils.isEmpty(sessionId) || sessionId.length() > 50 || TextUtils.isEmpty(mediaPath) || TextUtils.isEmpty(sender)) {
            RKCloudLog.d(TAG, "buildMsg--params are error.");
            return null;
        }

        File file = new File(mediaPath);
        // Rejects missing paths, directories and zero-length files.
        if (!file.exists() || !file.isFile() || 0 == file.length()) {
            RKCloudLog.d(TAG, "buildMsg--media file is null or not exist, or not real file. ");
            return null;
        }

        // 检查mms文件大小
        if (file.length() > RKServiceBase.getInstance().getMediaMmsMaxSize()) {
            RKCloudLog.d(TAG, "buildMsg--media file's length beyond maximum value. ");
            return null;
        }

        ImageMessage msgObj = new ImageMessage();
        // The serial number is generated first because it names both the copied file and the
        // thumbnail.
        msgObj.msgSerialNum = FileUtils.generateId();
        msgObj.sessionId = sessionId;
        msgObj.direction = DIRECTION_SEND;
        msgObj.sender = sender;
        msgObj.status = MSG_STATUS.SEND_SENDING; // 发送中
        msgObj.msgTime = System.currentTimeMillis() / 1000;
        msgObj.createdTime = System.currentTimeMillis();
        msgObj.fileSize = file.length();
        // If the copy or move fails, copyToMediaDir returns the original path, so the decodes
        // below still read the user's file.
        msgObj.filePath = copyToMediaDir(file, msgObj.msgSerialNum, "images");
        msgObj.fileName = FileUtils.getFileName(mediaPath);

        // 生成缩略图
        msgObj.thumbPath = createThumbnail(msgObj.msgSerialNum, msgObj.filePath);
        msgObj.duration = 0;

        // An empty thumbnail path means the file could not be decoded as a bitmap or the thumbnail
        // could not be written.
        if (TextUtils.isEmpty(msgObj.thumbPath)) {
            RKCloudLog.d(TAG, "buildMsg--please check if your media file's type is correct.");
            return null;
        }

        Bitmap bm = null;
        try {
            // Decodes at full resolution only to read the dimensions. On failure, width and height
            // stay 0 and extension stays null, but the message is still returned. The stored size
            // is the raw bitmap size, not rotated by EXIF.
            bm = BitmapFactory.decodeFile(msgObj.filePath);
            if (bm != null) {
                JSONObject extJson = new JSONObject();
                extJson.put("width", bm.getWidth());
                extJson.put("height", bm.getHeight());

                msgObj.imageWidth = bm.getWidth();
                msgObj.imageHeight = bm.getHeight();
                msgObj.extension = extJson.toString();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Recycled in finally so the full-size pixel buffer is released on every path.
            if (bm != null && !bm.isRecycled()) {
                bm.recycle();
            }
        }

        // 设置服务号信息
        msgObj.serviceObj = RKServiceChatMessageManager.getInstance().getCurrServiceInfo();
        return msgObj;
    }

    /**  image thumbnail
     * 
     * @param msgSerialNum msgSerialNum
     * @param filePath original file path
     * @return thumbnail file path  */
    private static String createThumbnail(String msgSerialNum, String filePath) {
        // The thumbnail goes to "<root>images/<serial>_thumb" with no extension, though its
        // content is JPEG.
        File thumbFile = new File(String.format("%s%s/%s_thumb", RequestManager.getRootPath(), "images", msgSerialNum));
        if (!thumbFile.getParentFile().exists() && !thumbFile.getParentFile().mkdirs()) {
            return "";
        }

        FileOutputStream os = null;
        Bitmap tempBitmap = null;
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inPurgeable = true;
            option.inJustDecodeBounds = true; // 等于TRUE时，decode时Bitmap返回NULL
            // With inJustDecodeBounds set, this call only fills outWidth and outHeight; the real
            // decode comes after the sample size is set.
            tempBitmap = BitmapFactory.decodeFile(filePath, option);
            option.inJustDecodeBounds = false;
            // Example: for a 1000×800 image calcSampleSize returns 5. The decoder rounds that down
            // to a power of two, 4, so it decodes about 250×200, and the scaling below trims the
            // rest.
            option.inSampleSize = calcSampleSize(option.outWidth, option.outHeight); // 计算图片的缩小倍数
            tempBitmap = BitmapFactory.decodeFile(filePath, option);
            // Null here means the file is not a decodable image.
            if (null == tempBitmap) {
                return "";
            }

            // Exif旋转角度
            int angle = getExifRotation(filePath);
            Matrix matrix = new Matrix();

            int maxW = 200;
            int maxH = 200;
            // Fits within 200×200 and keeps the aspect ratio by scaling along the tighter axis.
            // Example: 400×200 gives scaleX 0.5 and scaleY 1.0, so the else branch makes it
            // 200×100.
            if (tempBitmap.getWidth() > maxW || tempBitmap.getHeight() > maxH) {
                float scaleX = maxW / (float) tempBitmap.getWidth();
                float scaleY = maxH / (float) tempBitmap.getHeight();
                if (scaleY < scaleX) {
                    tempBitmap = Bitmap.createScaledBitmap(tempBitmap, (int) (scaleY * tempBitmap.getWidth()), maxH, true);
                } else {
                    tempBitmap = Bitmap.createScaledBitmap(tempBitmap, maxW, (int) (scaleX * tempBitmap.getHeight()), true);
                }
            }

            if (angle != 0) {
                // Rotates about the centre; for 90 or 270 degrees createBitmap's output swaps
                // width and height.
                matrix.setRotate(angle, tempBitmap.getWidth() / 2F, tempBitmap.getHeight() / 2F);
            }
            // With an identity matrix and the full area, createBitmap can return the source object
            // itself.
            bitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);

            // 保存图片
            if (bitmap != tempBitmap && !tempBitmap.isRecycled()) {
                tempBitmap.recycle();
            }
            os = new FileOutputStream(thumbFile);
            // Quality 100 keeps the JPEG at the highest quality setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            return thumbFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != os) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The finally block runs after the return value is computed, so recycling the written
            // bitmap does not affect the returned path.
            if (null != bitmap) {
                bitmap.recycle();
            }
        }

        // Reached only when an exception was caught above.
        return "";
    }

    /**  Calculates the magnification before zooming
     *
     * @param w original width
     * @param h original high
     * @return  */
    private static int calcSampleSize(int w, int h) {
        // Returns floor(longest side / 200), with a minimum of 1. Example: for 1000, i=6 is the
        // first value with 1200 > 1000, giving 5. For 400, i=3 gives 2. For 150, i=1 gives 0,
        // which is raised to 1.
        int maxSidelen = Math.max(w, h);
        int maxLimitLen = 200;
        int sampleSize = 1;
        for (int i = 1; i < Integer.MAX_VALUE; i++) {
            if ((maxLimitLen * i) > maxSidelen) {
                sampleSize = i - 1;
                break;
            }
        }

        return sampleSize > 0 ? sampleSize : 1;
    }

    /**  image rotation angle
     * 
     * @param file original file path. 
     * @return  */
    private static int getExifRotation(String file) {
        // Stays -1 when the EXIF data cannot be read, which falls to the default case and gives 0.
        int orientation = -1;
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(file);
        } catch (IOException e) {
        }

        if (null != exif) {
            // 读取图片中相机方向信息
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
        }

        // 计算旋转角度
        int degree = 0;
        // Only the three plain rotations map to an angle; mirrored and normal orientations give 0.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degree = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degree = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degree = 270;
                break;
            default:
                break;
        }

        return degree;
    }
}
