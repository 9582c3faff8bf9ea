/*
 * Derives the video size from ScreenMetrics.screenSize by integer division, so remainders are
 * dropped: a 1081-pixel width gives 360, as 1080 does. Each call rereads screenSize.
 */
package com.cyvazo.sdk.smartlook.util;

import com.cyvazo.sdk.smartlook.analytics.recording.ScreenMetrics;

/**
 * The recorded video is a third of the screen's size, e.g. 360x640 for a 1080x1920 screen.
 */
public final class VideoConfig {

    private static final int SCREEN_TO_VIDEO = 3;

    private VideoConfig() {
    }

    public static int getVideoWidth() {
        return ScreenMetrics.screenSize.x / SCREEN_TO_VIDEO;
    }

    public static int getVideoHeight() {
        return ScreenMetrics.screenSize.y / SCREEN_TO_VIDEO;
    }
}
