/*
 * Abstract base that holds every field shared by chat message types: identity, direction, status,
 * times, text, local and remote file paths, duration, image size and the service account.
 * Subclasses supply getType and static builders that set these protected fields directly. copyData
 * refreshes a message in place from another with the same serial. copyToMediaDir places outgoing
 * media under the app root.
 */
package com.calvodor.serviceclient.entity;

import android.text.TextUtils;

import com.calvodor.serviceclient.request.RequestManager;
import com.calvodor.serviceclient.storage.FileUtils;

import java.io.File;
import java.io.Serializable;

/**  MULTIMEDIA message types
 * 
 */
public abstract class RKServiceChatBaseMessage implements Serializable {
    private static final String TAG = RKServiceChatBaseMessage.class.getSimpleName();

	/** 发送 */
	public static final int DIRECTION_SEND = 1;
	/** 接收 */
	public static final int DIRECTION_RECEIVE = 2;
	
	/**
	 * Package-private, so only classes in this package can subclass it directly.
	 */
	RKServiceChatBaseMessage(){  }

	/**
	 * Identity of the message; copyData dereferences it, so it must be non-null before that call.
	 */
	protected String msgSerialNum;
	protected int direction;

	protected String sender;
	/**
	 * Holds one of the MSG_STATUS values.
	 */
	protected int status;
	/**
	 * The builders set msgTime in seconds and createdTime in milliseconds; -1 means unset.
	 */
	protected long msgTime = -1; // 消息时间
	protected long createdTime = -1; // 消息创建时间，为消息组织的时间
	protected String content; // 消息内容

	/**
	 * Set only through setType; getType and toString use each subclass's constant, not this field.
	 */
	protected String type;
	protected String sessionId;
	protected String mime; // 消息类型
	protected String extension; // 扩展字段

	/**
	 * Remote paths of the thumbnail and file, as opposed to the local filePath and thumbPath.
	 */
	protected String dfsThumbPath;
	protected String dfsFilePath;

	protected String filePath;
	protected String fileName;
	protected long fileSize = -1;

	protected String thumbPath; // 多媒体文件缩略图

	protected int duration = -1; // 如果是多媒体文件，时长
	protected int imageWidth = 0;
	protected int imageHeight = 0;
	
	protected RKServiceChatService serviceObj;

	/**   MULTIMEDIA MESSAGE TYPE
	 * @return */
	public abstract String getType();

	public String getMsgSerialNum() {
		return msgSerialNum;
	}

	public int getDirection() {
		return direction;
	}

	public String getSender() {
		return sender;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	

	public void setMsgTime(long msgTime) {
		this.msgTime = msgTime;
	}

	public long getMsgTime() {
		return msgTime;
	}

	public String getContent() {
		return content;
	}

	/**
	 * Null-safe: returns null when no service is attached.
	 */
	public String getServiceThumb() {
		if (null != serviceObj) {
			return serviceObj.getServiceThumbPath();
		}

		return null;
	}

	/**
	 * Returns 0 when no service is attached.
	 */
	public int getServiceId() {
		if (null != serviceObj) {
			return serviceObj.getServiceId();
		}

		return 0;
	}

	public String getThumbPath() {
		return thumbPath;
	}

	public String getFilePath() {
		return filePath;
	}

	public long getFileSize() {
		return fileSize;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public RKServiceChatService getServiceInfo() {
		return serviceObj;
	}

	/**
	 * Refuses null or a different serial. It copies every field except the serial, type, mime and
	 * both remote paths, and it shares the same serviceObj reference rather than cloning it.
	 */
	public boolean copyData(RKServiceChatBaseMessage msg) {
		if (msg == null || !msgSerialNum.equals(msg.msgSerialNum)) {
			return false;
		}

		this.sessionId = msg.sessionId;
		this.direction = msg.direction;
		this.sender = msg.sender;
		this.status = msg.status;
		this.msgTime = msg.msgTime;
		this.createdTime = msg.createdTime;
		this.extension = msg.extension;
		this.content = msg.content;
		this.filePath = msg.filePath;
		this.fileName = msg.fileName;
		this.fileSize = msg.fileSize;
		this.thumbPath = msg.thumbPath;
		this.duration = msg.duration;
		this.imageWidth = msg.imageWidth;
		this.imageHeight = msg.imageHeight;
		this.serviceObj = msg.serviceObj;

		return true;
	}

	@Override
	public String toString() {
		// Omits mime, the remote paths and the image size.
		StringBuffer sb = new StringBuffer();
		sb.append(TAG).append("[chatId=").append(sessionId).append(",msgSerialNum=").append(msgSerialNum).append(", direction=").append(direction)
				.append(", sender=").append(sender).append(", type=").append(getType()).append(", status=").append(status).append(", msgTime=").append(msgTime)
				.append(", createdTime=").append(createdTime).append(", extension=").append(extension).append(", content=").append(content)
				.append(", filePath=").append(filePath).append(", fileName=").append(fileName).append(", fileSize=").append(fileSize).append(", thumbPath=")
				.append(thumbPath).append(", duration=").append(duration).append(", serviceObj=").append(serviceObj).append("]");

		return sb.toString();
	}

    /**
     * copy media file to application directory
     * @param file original file
     * @param msgSerialNum message serial number
     * @param subDir media type for copy media file to which sub directory;
     *
     * @return media file path under application directory
     */
	static String copyToMediaDir(File file, String msgSerialNum, String subDir) {
	    // Images are stored with no extension. Other subDirs keep the source extension, for
	    // example "/x/a.amr" becomes "<root><subDir>/<serial>.amr".
	    String ext = "";
		String mediaFile = file.getAbsolutePath();
		if (!"images".equals(subDir) && !TextUtils.isEmpty(mediaFile) && -1 != mediaFile.lastIndexOf(".")) {
		    ext = mediaFile.substring(mediaFile.lastIndexOf("."));
		}

		String localPath = String.format("%s%s/%s%s", RequestManager.getRootPath(), subDir, msgSerialNum, ext);
		File targetFile = new File(localPath);
		// If the directory cannot be created, the original path is returned and nothing is copied.
		if (!targetFile.getParentFile().exists() && !targetFile.getParentFile().mkdirs()) {
			return mediaFile;
		}

		// A source path that contains the app directory is renamed, so the source disappears. Any
		// other file is copied and the original is left in place. If either step fails, the
		// original path is returned.
		if (mediaFile.contains(RequestManager.appDir)) { // 移动到程序目录
			if (file.renameTo(targetFile)) {
				return localPath;
			}
		} else { // 拷贝到程序目录
			if (FileUtils.copyFile(file, targetFile)) {
				return localPath;
			}
		}

		return mediaFile;
	}

	
	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getMime() {
		return mime;
	}

	public void setMime(String mime) {
		this.mime = mime;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getDfsThumbPath() {
		return dfsThumbPath;
	}

	public void setDfsThumbPath(String dfsThumbPath) {
		this.dfsThumbPath = dfsThumbPath;
	}

	public String getDfsFilePath() {
		return dfsFilePath;
	}

	public void setDfsFilePath(String dfsFilePath) {
		this.dfsFilePath = dfsFilePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setThumbPath(String thumbPath) {
		this.thumbPath = thumbPath;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}

	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	}
	
	public RKServiceChatService getServiceObj() {
		return serviceObj;
	}

	public void setServiceObj(RKServiceChatService serviceObj) {
		this.serviceObj = serviceObj;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setMsgSerialNum(String msgSerialNum) {
		this.msgSerialNum = msgSerialNum;
	}
	
	public void setDirection(int direction) {
		this.direction = direction;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public void setContent(String content) {
		this.content = content;
	}
	

	/**
	 * Values 0–2 track sending, 3–6 track receiving and download, and 7 means read.
	 */
	public interface MSG_STATUS {
		/** 发送中*/
		public static final int SEND_SENDING = 0;
		/**  发送失败 */
		public static final int SEND_FAILED = 1;
		/**已发送 */
		public static final int SEND_SENDED = 2;

		/** 已接收*/
		public static final int RECEIVE_RECEIVED = 3;
		/** 下载中*/
		public static final int RECEIVE_DOWNING = 4;
		/** 下载失败*/
		public static final int RECEIVE_DOWNFAILED = 5;
		/** 已下载*/
		public static final int RECEIVE_DOWNED = 6;

		/** 已读 */
		public static final int READED = 7;
	}
}
