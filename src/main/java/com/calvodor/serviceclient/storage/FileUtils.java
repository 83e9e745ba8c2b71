/*
 * Helpers for message storage: generating message ids, choosing a storage root, extracting file
 * names and copying files. generateId keeps lastSecond and sequence as static state shared by
 * every caller.
 */
package com.calvodor.serviceclient.storage;

import android.os.Environment;
import android.text.TextUtils;

import com.calvodor.multimediaservice.sdkbase.util.RKCloudLog;
import com.calvodor.serviceclient.RKServiceChat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Locale;

public class FileUtils {

	private final static String logTag = FileUtils.class.getSimpleName();
	
	private static long lastSecond = 0;
	private static int sequence = 0;

	// 生成 "用户-秒数-序号" 形式的消息编号，同一秒内序号递增
	public static String generateId(){
		
		String userId = RKServiceChat.getUid();

		// When the second changes, the counter restarts at 0; within one second, each call takes
		// the next number. For example, uid "Alice" on its third call in second 1700000000 gives
		// "alice-1700000000-002". %03d pads to three digits but prints wider past 999.
		long current = System.currentTimeMillis() / 1000L;

		if (current != lastSecond) {
			lastSecond = current;
			sequence = 0;
		}

		return String.format("%s-%d-%03d", userId.toLowerCase(Locale.US), lastSecond, sequence++);
		
	}
    
    public static String getStorageDir(){
        
        String externalStoragePath = null;
        // Falls back to the system root directory when external storage is not mounted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            externalStoragePath = Environment.getRootDirectory().getAbsolutePath();
        }
        
        return externalStoragePath;
    }
    
    /**
     * 返回文件名（带扩展名）
     *
     * @param path 文件路径
     * @return 文件名，无法取得时为null
     */
    public static String getFileName(String path) {
        if(TextUtils.isEmpty(path)){
            return null;
        }
        // "/a/b.mp3" gives "b.mp3". A path with no separator, or one that ends in a separator,
        // gives null.
        int index = path.lastIndexOf(File.separator);
        if (index == - 1){
            return null;
        }
        
        String fileName = path.substring(index + 1);
        if(TextUtils.isEmpty(fileName)){
            return null;
        }
        
        return fileName;
    }

	public static boolean copyFile(File src, File dest) {
		
		boolean success = false;

		FileInputStream input = null;
		FileOutputStream output = null;

		try {

			input = new FileInputStream(src);
			output = new FileOutputStream(dest);

			byte buf[] = new byte[4096];

			int length;

			// Copies in 4 KB chunks. success is set only after the loop ends without an exception,
			// and errors while closing either stream are logged without changing the result.
			while (-1 != (length = input.read(buf))) {
				output.write(buf, 0, length);
			}

			success = true;
			
		} catch (Exception e) {
			RKCloudLog.w(logTag, "copyFile--error, info=" + e.getMessage());
		} finally {

			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
					RKCloudLog.w(logTag, "copyFile--close input stream error, info=" + e.getMessage());
				}
			}

			if (output != null) {
				try {
					output.close();
				} catch (Exception e) {
					RKCloudLog.w(logTag, "copyFile--close output stream error, info=" + e.getMessage());
				}
			}

		}

		return success;
	}

}
