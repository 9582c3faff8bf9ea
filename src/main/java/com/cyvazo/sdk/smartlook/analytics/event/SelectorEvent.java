/*
 * Holds a selector event's time and frame, both rewritten in place by SessionEvents.
 */
package com.cyvazo.sdk.smartlook.analytics.event;

import com.cyvazo.sdk.smartlook.analytics.recording.event.ViewFrame;

public class SelectorEvent {

    public long time;
    public ViewFrame view_frame;
}
