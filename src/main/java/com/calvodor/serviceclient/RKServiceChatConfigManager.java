/*
 * Stores per-user chat preferences (notification sound, vibration, earpiece playback) through
 * ChatPreferences, behind a singleton tied to the uid reported by RKServiceChat. The store is
 * created only when that uid is non-empty. With no store, every getter returns its default ("" or
 * true) and every setter does nothing. getInstance rebuilds the instance when the uid changes.
 */
package com.calvodor.serviceclient;

import android.content.Context;
import android.text.TextUtils;

import com.calvodor.serviceclient.storage.ChatPreferences;

/**
 * SDK配置管理类
 */
public class RKServiceChatConfigManager {

    private static RKServiceChatConfigManager instance = null;
    private static ChatPreferences preferenceStore = null;
    private static String currentUid = null;
    
    /**
     * preferenceStore is static and is only reassigned for a non-empty uid; an empty uid leaves
     * whatever store already exists.
     */
    private RKServiceChatConfigManager(Context context) {
        currentUid = TextUtils.isEmpty(RKServiceChat.getUid()) ? "" : RKServiceChat.getUid();

        if (!TextUtils.isEmpty(currentUid)) {
            preferenceStore = new ChatPreferences(context);
        }
    }

    public static RKServiceChatConfigManager getInstance(Context context) {
        if (instance == null) {
            instance = new RKServiceChatConfigManager(context);
        } else {
            // The comparison ignores case: cached "u1" with uid "U1" reuses the instance, uid "u2"
            // rebuilds it, and an empty uid keeps the old one.
            if (!TextUtils.isEmpty(RKServiceChat.getUid()) && !RKServiceChat.getUid().equalsIgnoreCase(currentUid)) {
                instance = new RKServiceChatConfigManager(context);
            }
        }
        
        return instance;
    }
    
    public static void unInit() {
        // Only the cached uid is cleared; after this, any non-empty uid differs from "", so the
        // next getInstance rebuilds.
        currentUid = "";
    }

    public String getNotifyRingUri() {
        if (null == preferenceStore) {
            return "";
        }
        return preferenceStore.getString("chat.newmsg.notice.sound.uri");
    }
    
    public void setNotifyRingUri(String path) {
        if (null == preferenceStore) {
            return;
        }
        preferenceStore.setString("chat.newmsg.notice.sound.uri", path);
    }
    
    public boolean getNoticedByVibrate() {
        if (null == preferenceStore) {
            // Vibration defaults to on when there is no per-user store.
            return true;
        }
        return preferenceStore.getBoolean("chat.newmsg.notice.vibration");
    }
    
    public void setNoticedByVibrate(boolean vibrate) {
        if (null == preferenceStore) {
            return;    
        }
        preferenceStore.setBoolean("chat.newmsg.notice.vibration", vibrate);
    }
    
    public boolean getVoicePlayModel() {
        if (null == preferenceStore) {
            return true;
        }
        return preferenceStore.getBoolean("chat.play.audiomsg.in.earphone"); 
    }
    
    public void setVoicePlayModel(boolean earphoneModel) {
        if (null == preferenceStore) {
            return;
        }
        preferenceStore.setBoolean("chat.play.audiomsg.in.earphone", earphoneModel);
    }
}
