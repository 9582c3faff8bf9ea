/*
 * Records a keyboard report's time and frame; SessionEvents rescales both in place.
 */
package com.cyvazo.sdk.smartlook.analytics.event;

import com.cyvazo.sdk.smartlook.analytics.recording.event.ViewFrame;

public class KeyboardEvent {

    public long time;
    public ViewFrame frame;
}
