/*
 * Finds an activity's content view through android.R.id.content, and answers null for a null
 * activity instead of throwing.
 */
package com.cyvazo.sdk.smartlook.analytics.recording.capture;

import android.app.Activity;
import android.view.View;

public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * The activity's content view, or null when there is no activity or no content view.
     */
    public static View getContentView(Activity activity) {
        return activity == null ? null : activity.findViewById(android.R.id.content);
    }
}
