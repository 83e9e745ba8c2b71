/*
 * Stand-in for the outside base SDK (com.calvodor.multimediaservice.sdkbase), which can't be
 * had: the base of the SDK's error codes, which holds none that the chat SDK reads.
 */
package com.calvodor.multimediaservice.sdkbase;

public class RKServiceErrorCode {
}
