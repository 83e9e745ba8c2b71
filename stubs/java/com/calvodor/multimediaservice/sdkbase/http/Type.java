/*
 * Stand-in for the outside base SDK (com.calvodor.multimediaservice.sdkbase), which can't be
 * had: the counter that request type ids are drawn from.
 */
package com.calvodor.multimediaservice.sdkbase.http;

import java.util.concurrent.atomic.AtomicInteger;

public class Type {

    public static final AtomicInteger base = new AtomicInteger(1);
}
