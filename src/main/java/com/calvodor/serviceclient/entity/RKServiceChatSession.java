/*
 * Parcelable session record holding an id, name, unread count and last message. buildChatSession
 * refuses empty ids. writeToParcel and CREATOR handle only the id, name and unread count, in the
 * same order, so lastMsgObj is not carried across a parcel and a recreated session has it as null.
 */
package com.calvodor.serviceclient.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**  multimedia service session object, mark one multimedia session
 * 
 */
public class RKServiceChatSession implements Parcelable {
    private static final String TAG = RKServiceChatSession.class.getSimpleName();
    
    /**  session unique id*/
    String sessionId;
    /** session name*/
    String sessionName; 
    /** unread message count, -1 by default */
    int unReadMsgCnt = -1;             
    /** last message of the session */
    RKServiceChatBaseMessage lastMsgObj;

    public String getSessionName() {
        return sessionName;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public RKServiceChatBaseMessage getLastMsgObj() {
        return lastMsgObj;
    }

    /** Build a session object with the given id and name
     * 
     * @param sessionId session id
     * @param sessionName session name
     *
     * @return instance of RKServiceChatSession, or null if sessionId is empty  */
    public static RKServiceChatSession buildChatSession(String sessionId, String sessionName) {
        // An empty or null id yields null instead of a session.
        if (TextUtils.isEmpty(sessionId)) {
            return null;
        }
        
        RKServiceChatSession sessionObj = new RKServiceChatSession();
        sessionObj.sessionId = sessionId;
        sessionObj.sessionName = sessionName;

        return sessionObj;
    }
    
    /**
     * Unlike the other copyData methods it checks neither identity nor null, so other must be
     * non-null, and it always returns true. The last message is shared by reference.
     */
    public boolean copyData(RKServiceChatSession other) {
        sessionId = other.sessionId;
        sessionName = other.sessionName;
        lastMsgObj = other.lastMsgObj;
        unReadMsgCnt = other.unReadMsgCnt;
        
        return true;
    }
    
    public static final Creator<RKServiceChatSession> CREATOR = new Creator<RKServiceChatSession>() {  
        // Reads must follow writeToParcel's order exactly: id, then name, then unread count.
        public RKServiceChatSession createFromParcel(Parcel source) {
            RKServiceChatSession sessionObj = new RKServiceChatSession();
            sessionObj.sessionId = source.readString();
            sessionObj.sessionName = source.readString();
            sessionObj.unReadMsgCnt = source.readInt();
            
            return sessionObj;
        }
  
        public RKServiceChatSession[] newArray(int size) {
            return new RKServiceChatSession[size];
        }
    };

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Any field added here needs a matching read in CREATOR, in the same position.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sessionId);
        dest.writeString(sessionName);
        dest.writeInt(unReadMsgCnt);
    }
    
    @Override
    public String toString() {
        return TAG + "[sessionId=" + sessionId + ", sessionName=" + sessionName + ", unReadMsgCnt=" + unReadMsgCnt + ", lastMsgObj="
                + lastMsgObj + "]";
    }
}
