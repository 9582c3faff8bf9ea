/*
 * Maps the system configuration's orientation to the 0 or 1 that OrientationEvent stores.
 */
package com.cyvazo.sdk.smartlook.util;

import android.content.res.Configuration;
import android.content.res.Resources;

public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * The device's orientation from the system configuration: 0 portrait, 1 landscape.
     */
    public static int getOrientation() {
        // Any value other than landscape, including ORIENTATION_UNDEFINED, gives 0.
        return Resources.getSystem().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 1 : 0;
    }
}
