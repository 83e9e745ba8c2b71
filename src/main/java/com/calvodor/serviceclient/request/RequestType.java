/*
 * Gives each HTTP request kind an int id when the class is initialized. Each id is taken from the
 * shared counter Type.base in declaration order, so the ids are distinct from each other and from
 * any ids the counter handed out earlier. Their actual numbers depend on how many were drawn
 * before this class loaded.
 */
package com.calvodor.serviceclient.request;

import com.calvodor.multimediaservice.sdkbase.http.Type;

final class RequestType extends Type {
    // 客户企业接口
    final static int TYPE_CUST_ALLOT_AGENT = Type.base.getAndIncrement();
    
    final static int TYPE_ALLOT_AGENT = Type.base.getAndIncrement();
    
    final static int TYPE_GET_WAIT_NUM = Type.base.getAndIncrement();
    
    final static int TYPE_SEND_TEXT = Type.base.getAndIncrement();
    
    final static int TYPE_SEND_FILE = Type.base.getAndIncrement();
    
    final static int TYPE_SEND_AUDIO = Type.base.getAndIncrement();
    
    final static int TYPE_DOWN_MEDIA_FILE = Type.base.getAndIncrement();
    
    final static int TYPE_DOWN_THUMB_IMAGE = Type.base.getAndIncrement();
    
    final static int TYPE_EVALUATE_SERVICE = Type.base.getAndIncrement();
    
    final static int TYPE_CUST_LOGOUT = Type.base.getAndIncrement();
    
    final static int TYPE_GET_HIS_MSG = Type.base.getAndIncrement();
    
    final static int TYPE_LEAVE_TEXT_MESSAGE = Type.base.getAndIncrement();
    
    final static int TYPE_LEAVE_AUDIO_MESSAGE = Type.base.getAndIncrement();
}
