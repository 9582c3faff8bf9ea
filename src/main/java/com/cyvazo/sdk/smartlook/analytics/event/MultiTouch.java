/*
 * Holds the touches recorded at one time; SessionEvents rescales each touch in place.
 */
package com.cyvazo.sdk.smartlook.analytics.event;

import java.util.List;

public class MultiTouch {

    public long time;
    public List<Touch> touches;
}
