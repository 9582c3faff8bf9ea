/*
 * Holds the captured frame size, taken from VideoConfig when the class loads, and logs each
 * session's encoding result under its own tag. Its nested type is one duration entry of
 * config_raw.txt.
 */
package com.cyvazo.sdk.smartlook.analytics.recording.capture;

import com.cyvazo.sdk.smartlook.util.Logger;
import com.cyvazo.sdk.smartlook.util.VideoConfig;

/**
 * Frames are captured at the video's size.
 */
public final class ScreenCapture {

    private static final String TAG = "ScreenCapture";

    /**
     * These are fixed at class initialisation, so a later change to ScreenMetrics.screenSize is
     * not seen here.
     */
    public static int imageWidth = VideoConfig.getVideoWidth();
    public static int imageHeight = VideoConfig.getVideoHeight();

    private ScreenCapture() {
    }

    /**
     * Receives a session's encoding result from the video encode queue.
     */
    public static void onVideoEncoded(String sessionId, boolean didSucceed, int sessionIndex) {
        // VideoEncodeQueueTest compares this exact text, including the session id and index.
        Logger.log(TAG, "Video of session " + sessionId + " index " + sessionIndex + " encoded: " + didSucceed);
    }

    /**
     * One entry of config_raw.txt: how long a frame shows, in milliseconds.
     */
    public static final class FrameSetting {
        public long duration;
    }
}
