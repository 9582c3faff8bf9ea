/*
 * Marks when the orientation changed; SessionEvents applies each change to later events.
 */
package com.cyvazo.sdk.smartlook.analytics.event;

public class OrientationEvent {

    public long time;
    /** 0 portrait, any other value landscape. */
    public int orientation;
}
