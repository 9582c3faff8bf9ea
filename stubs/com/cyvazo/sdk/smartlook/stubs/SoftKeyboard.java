/*
 * Stand-in for the device's soft keyboard (its input method), which Robolectric does not model:
 * while shown, the window's visible display frame loses the keyboard's height at the bottom. Not
 * the SDK's code; registered for every Robolectric run in robolectric.properties.
 */
package com.cyvazo.sdk.smartlook.stubs;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowViewGroup;

public final class SoftKeyboard {

    private static int shownHeight = 0;

    private SoftKeyboard() {
    }

    /** Shows a keyboard of the given height in pixels and runs the activity's layout pass. */
    public static void show(Activity activity, int height) {
        shownHeight = height;
        layout(activity);
    }

    public static void hide(Activity activity) {
        shownHeight = 0;
        layout(activity);
    }

    private static void layout(Activity activity) {
        activity.findViewById(android.R.id.content).getViewTreeObserver().dispatchOnGlobalLayout();
    }

    /** The window's visible frame ends where the shown keyboard begins. */
    @Implements(ViewGroup.class)
    public static class WindowShadow extends ShadowViewGroup {

        @Implementation
        @Override
        protected void getWindowVisibleDisplayFrame(Rect outRect) {
            super.getWindowVisibleDisplayFrame(outRect);
            // Unlike Android, where the visible frame comes from the window's insets, this shadow
            // cuts every ViewGroup's frame by the same static height.
            outRect.bottom -= shownHeight;
        }

        @Resetter
        public static void reset() {
            shownHeight = 0;
        }
    }
}
