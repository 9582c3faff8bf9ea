/*
 * Static-only class that logs a finished video encoding's outcome under its tag, for example
 * "Video encoded: false".
 */
package com.cyvazo.sdk.smartlook.analytics;

import com.cyvazo.sdk.smartlook.util.Logger;

public final class AnalyticsController {

    private static final String TAG = "AnalyticsController";

    private AnalyticsController() {
    }

    /**
     * Receives the result of an encoding that asked to notify on finish.
     */
    public static void onVideoEncoded(boolean didSucceed) {
        // VideoEncodeQueueTest and HostAppExample match this tag and this message text.
        Logger.log(TAG, "Video encoded: " + didSucceed);
    }
}
