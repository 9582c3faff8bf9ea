/*
 * Formats a frame or a touch as labelled coordinates for log output; for example, frame 30, 60,
 * 120, 48 gives "x: 30 y: 60 w: 120 h: 48".
 */
package com.cyvazo.sdk.smartlook.util;

import com.cyvazo.sdk.smartlook.analytics.event.Touch;
import com.cyvazo.sdk.smartlook.analytics.recording.event.ViewFrame;

/**
 * Readable text of recorded values for the log.
 */
public final class DebugUtils {

    private DebugUtils() {
    }

    /**
     * A null argument throws NullPointerException.
     */
    public static String describe(ViewFrame frame) {
        return "x: " + frame.x + " y: " + frame.y + " w: " + frame.w + " h: " + frame.h;
    }

    public static String describe(Touch touch) {
        return "x: " + touch.x + " y: " + touch.y;
    }
}
