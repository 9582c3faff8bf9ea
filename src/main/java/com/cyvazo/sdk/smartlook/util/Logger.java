/*
 * Single static entry point for the SDK's log lines, which tests read back from Robolectric's
 * ShadowLog by tag.
 */
package com.cyvazo.sdk.smartlook.util;

import android.util.Log;

/**
 * Writes the SDK's messages to the Android log at debug level.
 */
public final class Logger {

    private Logger() {
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
