package com.calvodor.serviceclient.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.calvodor.serviceclient.RKServiceChat;

/**
 * 
 * ClassName: ChatPreferences 
 * 按用户保存的配置项
 */
public final class ChatPreferences {

    private SharedPreferences prefs = null;

    /**
     * 
     * Function:ChatPreferences
     * <p>
     * DESC:构造函数，按当前用户打开配置文件
     * @param context
     */
    public ChatPreferences(Context context)
    {
        // The file name embeds the uid read at construction, so each user gets a separate store;
        // an instance built before the uid changes keeps pointing at the old user's file.
        String prefsName = String.format("%s%s", "rkservice_custommer_chatsdk_", RKServiceChat.getUid());
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * 
     * Function:setBoolean
     * <p>
     * DESC:设置boolean
     * @param key
     * @param value
     * @return 是否写入成功
     */
    public final boolean setBoolean(String key, boolean value)
    {
        // commit() writes synchronously and returns whether the write succeeded, unlike apply().
        return prefs.edit().putBoolean(key, value).commit();
    }

    /**
     * 
     * Function:setString
     * <p>
     * DESC:设置String
     * @param key
     * @param value
     * @return 是否写入成功
     */
    public final boolean setString(String key, String value)
    {
        return prefs.edit().putString(key, value).commit();
    }

    /**
     * 
     * Function:getBoolean
     * <p>
     * DESC:获取boolean，未设置时为true
     * @param key
     * @return
     */
    public final boolean getBoolean(String key)
    {
        // An unset key reads as true, so a flag stays on until it is explicitly set to false.
        return prefs.getBoolean(key, true);
    }

    /**
     * 
     * Function:getString
     * <p>
     * DESC:获取之前保存的值，未设置时为null
     * @param key
     * @return
     */
    public final String getString(String key)
    {
        return prefs.getString(key, null);
    }

}
