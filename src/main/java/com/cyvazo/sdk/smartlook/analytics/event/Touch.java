/*
 * Holds one finger's screen position, which SessionEvents scales to video pixels in place.
 */
package com.cyvazo.sdk.smartlook.analytics.event;

public class Touch {

    public float x;
    public float y;
}
