/*
 * Abstract unit of work; subclasses implement the argument-less encode().
 */
package com.cyvazo.sdk.smartlook.analytics.video;

/**
 * One session's encoding, run by VideoEncodeQueue.
 */
public abstract class EncodingTask {

    public abstract void encode();
}
