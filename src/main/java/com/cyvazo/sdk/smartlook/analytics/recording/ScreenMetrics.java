/*
 * Reads the display size once, when the class is initialised, into a public static Point that
 * VideoConfig divides to size the video. Later orientation or display changes never update it.
 */
package com.cyvazo.sdk.smartlook.analytics.recording;

import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;

public final class ScreenMetrics {

    /**
     * The screen's size in pixels, from the system display metrics.
     */
    public static Point screenSize = readScreenSize();

    private ScreenMetrics() {
    }

    private static Point readScreenSize() {
        // The metrics come from the system resources, so no activity or window is needed to read
        // them.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
