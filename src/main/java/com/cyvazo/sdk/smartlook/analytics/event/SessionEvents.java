/*
 * Holds one recorded session's touch, selector, screen-appear, keyboard and orientation events,
 * and at construction rewrites them in place so that times become offsets and screen coordinates
 * become captured-image pixels. The constructor stores the caller's lists by reference, loads the
 * custom events for the session name and index from CustomEventStore, and then calls normalize
 * once. normalize builds a ScaleRatios from the current device orientation, screen size and
 * capture size. Each coordinate pass looks up the orientation in effect at an event's absolute
 * time through orientationAtTime, and only then shifts that time. Because events are changed in
 * place, building a second instance over the same lists would shift and scale them again.
 */
package com.cyvazo.sdk.smartlook.analytics.event;

import com.cyvazo.sdk.smartlook.analytics.custom.CustomEventStore;
import com.cyvazo.sdk.smartlook.analytics.custom.model.CustomEvent;
import com.cyvazo.sdk.smartlook.analytics.recording.ScreenMetrics;
import com.cyvazo.sdk.smartlook.analytics.recording.capture.ScreenCapture;
import com.cyvazo.sdk.smartlook.analytics.recording.event.ViewFrame;
import com.cyvazo.sdk.smartlook.util.DebugUtils;
import com.cyvazo.sdk.smartlook.util.DeviceUtils;
import com.cyvazo.sdk.smartlook.util.Logger;
import com.cyvazo.sdk.smartlook.util.VideoConfig;

import java.util.ArrayList;
import java.util.Iterator;

public class SessionEvents {

    private ArrayList<MultiTouch> multi_touches;
    private ArrayList<SelectorEvent> selector_events;
    private ArrayList<ScreenAppearEvent> vc_appear_events;
    private ArrayList<KeyboardEvent> keyboard_events;
    private ArrayList<OrientationEvent> orientation_events;

    private long session_duration;
    private long session_start;

    private int videoHeight;
    private int videoWidth;

    private String sessionName;

    private ArrayList<CustomEvent> custom_events;

    private static final int PORTRAIT = 0;
    private static final int LANDSCAPE = 1;

    /**
     * Precomputes x and y factors from screen pixels to image pixels, indexed by PORTRAIT (0) and
     * LANDSCAPE (1); the landscape pair is the portrait pair swapped. For example, a 1080x1920
     * screen and a 360x800 image give portrait x 0.333 and y 0.417, and landscape x 0.417 and y
     * 0.333.
     */
    final class ScaleRatios {

        private float[] ratioX = new float[2];
        private float[] ratioY = new float[2];

        public ScaleRatios(
                int curOrientation,
                float screenWidth,
                float screenHeight,
                int imageWidth,
                int imageHeight
        ) {

            if (curOrientation == PORTRAIT || curOrientation == LANDSCAPE) {
                ratioX[PORTRAIT] = imageWidth / screenWidth;
                ratioY[PORTRAIT] = imageHeight / screenHeight;

                ratioX[LANDSCAPE] = ratioY[PORTRAIT];
                ratioY[LANDSCAPE] = ratioX[PORTRAIT];
            }
            else {
                // Any other orientation swaps the image axes

                ratioX[PORTRAIT] = imageHeight / screenWidth;
                // With the same 1080x1920 screen and 360x800 image, this branch gives portrait x
                // 800/1080 = 0.741 and y 360/1920 = 0.1875.
                ratioY[PORTRAIT] = imageWidth / screenHeight;

                ratioX[LANDSCAPE] = ratioY[PORTRAIT];
                ratioY[LANDSCAPE] = ratioX[PORTRAIT];
            }
        }

        /**
         * orientation must be PORTRAIT or LANDSCAPE, the only values orientationAtTime returns;
         * any other index throws ArrayIndexOutOfBoundsException.
         */
        public final float getRatioX(int orientation) {
            return ratioX[orientation];
        }

        public final float getRatioY(int orientation) {
            return ratioY[orientation];
        }
    }

    /**
     * normalize later subtracts session_start from duration, so a session_start of 1000 and a
     * duration argument of 61000 leave getSession_duration at 60000. sessionIndex is used only to
     * fetch custom events, and lastScreenTimestamp only as the time base for selector, touch and
     * keyboard events.
     */
    public SessionEvents(
            ArrayList<MultiTouch> multi_touches,
            ArrayList<SelectorEvent> selector_events,
            ArrayList<ScreenAppearEvent> vc_appear_events,
            ArrayList<KeyboardEvent> keyboard_events,
            long duration,
            long session_start,
            ArrayList<OrientationEvent> orientation_events,
            String sessionName,
            int sessionIndex,
            long lastScreenTimestamp
    ) {

        this.multi_touches = multi_touches;
        this.selector_events = selector_events;
        this.vc_appear_events = vc_appear_events;
        this.keyboard_events = keyboard_events;
        this.session_duration = duration;
        this.session_start = session_start;
        this.orientation_events = orientation_events;
        this.sessionName = sessionName;

        custom_events = CustomEventStore.getEvents(sessionName, sessionIndex);

        this.videoHeight = VideoConfig.getVideoHeight();
        this.videoWidth = VideoConfig.getVideoWidth();

        // Runs last because it reads every event list and session_start assigned above.
        normalize(lastScreenTimestamp);
    }

    /**
     * Screen-appear and orientation events are shifted by session_start, while selector, touch and
     * keyboard events are shifted by lastScreenTimestamp. Orientation events are shifted after the
     * coordinate passes because orientationAtTime compares their still-absolute times with each
     * event's unshifted time; shifting them first would compare values on two different clocks.
     */
    private void normalize(long lastScreenTimestamp) {
        int orientation = DeviceUtils.getOrientation();
        final float SCREEN_WIDTH = ScreenMetrics.screenSize.x;
        final float SCREEN_HEIGHT = ScreenMetrics.screenSize.y;
        final int IMAGE_WIDTH = ScreenCapture.imageWidth;
        final int IMAGE_HEIGHT = ScreenCapture.imageHeight;

        // The ratios are built once from the orientation at normalization time; per event, only
        // the portrait or landscape pair is picked.
        ScaleRatios scaleRatios = new ScaleRatios(orientation, SCREEN_WIDTH, SCREEN_HEIGHT, IMAGE_WIDTH, IMAGE_HEIGHT);

        // Normalize active-activity time
        normalizeActiveActivities();

        // Normalize selectors
        normalizeSelectors(lastScreenTimestamp, scaleRatios);

        // Normalize multi-touching
        normalizeMultitouch(lastScreenTimestamp, scaleRatios);

        // Keyboard event rect
        normalizeKeyboardEvent(lastScreenTimestamp, scaleRatios);

        // Normalize orientation events
        normalizeOrientationEvents();

        // Duration normalization
        session_duration -= session_start;
    }

    private void normalizeActiveActivities() {

        for (ScreenAppearEvent activityChange : vc_appear_events) {
            activityChange.time -= session_start;
        }
    }

    /**
     * The orientation lookup has to happen before the shift, since orientation events still hold
     * absolute times; for example, an event at 5300 with start_time 5000 is looked up at 5300 and
     * then stored as 300.
     */
    private void normalizeSelectors(long start_time, ScaleRatios scaleRatios) {
        final String PRIMARY_TAG = "NormalizeSelector";

        for (SelectorEvent selectorEvent : selector_events) {
            int orientation = orientationAtTime(selectorEvent.time);

            selectorEvent.time -= start_time;

            normalizeViewFrame(PRIMARY_TAG, scaleRatios.getRatioX(orientation), scaleRatios.getRatioY(orientation), selectorEvent.view_frame);
        }
    }

    private void normalizeMultitouch(long start_time, ScaleRatios scaleRatios) {
        final String PRIMARY_TAG = "NormalizeTouch";

        for (MultiTouch multiEvent : multi_touches) {
            int orientation = orientationAtTime(multiEvent.time);

            multiEvent.time -= start_time;

            for (Touch touch : multiEvent.touches) {
                normalizeTouch(PRIMARY_TAG, scaleRatios.getRatioX(orientation), scaleRatios.getRatioY(orientation), touch);
            }
        }
    }

    private void normalizeOrientationEvents() {

        for (OrientationEvent orientationEvent : orientation_events) {
            orientationEvent.time -= session_start;
        }
    }

    private void normalizeKeyboardEvent(long start_time, ScaleRatios scaleRatios) {
        final String PRIMARY_TAG = "NormalizeKeyboardEvent";

        for (KeyboardEvent keyboardEvent : keyboard_events) {
            int orientation = orientationAtTime(keyboardEvent.time);

            keyboardEvent.time -= start_time;

            normalizeViewFrame(PRIMARY_TAG, scaleRatios.getRatioX(orientation), scaleRatios.getRatioY(orientation), keyboardEvent.frame);
        }
    }

    /**
     * Position and size are scaled by the same pair, so a frame keeps its place relative to the
     * image. Compound assignment narrows each product back to the field's own type.
     */
    private void normalizeViewFrame(String tag, float ratioX, float ratioY, ViewFrame frame) {
        Logger.log(tag, "Before: " + DebugUtils.describe(frame));

        frame.w *= ratioX;
        frame.h *= ratioY;

        frame.x *= ratioX;
        frame.y *= ratioY;

        Logger.log(tag, "After: " + DebugUtils.describe(frame));
    }

    private void normalizeTouch(String tag, float ratioX, float ratioY, Touch touch) {
        Logger.log(tag, "Before: " + DebugUtils.describe(touch));

        touch.x *= ratioX;
        touch.y *= ratioY;

        Logger.log(tag, "After: " + DebugUtils.describe(touch));
    }

    /**
     * Returns the orientation of the last event at or before timestamp_ms. It scans in list order
     * and stops at the first later event, so the list must be sorted by time. An orientation value
     * of 0 maps to PORTRAIT and any other value to LANDSCAPE. For example, with events at 100
     * (value 1) and 500 (value 0), 300 gives LANDSCAPE, 700 gives PORTRAIT, and 50 or an empty
     * list gives PORTRAIT.
     */
    private int orientationAtTime(final long timestamp_ms) {
        Integer curOrientation = null;
        Iterator<OrientationEvent> orientationIterator = orientation_events.iterator();

        // Cur orientation is portrait initially

        while (orientationIterator.hasNext()) {
            OrientationEvent orientation_event = orientationIterator.next();

            if (orientation_event.time <= timestamp_ms) {
                curOrientation = (orientation_event.orientation == 0) ? PORTRAIT : LANDSCAPE;
            }
            else {
                if (curOrientation == null) {
                    return PORTRAIT;
                }
                else {
                    return curOrientation;
                }
            }
        }

        if (curOrientation == null) {
            return PORTRAIT;
        }
        else {
            return curOrientation;
        }
    }

    public String getSessionName() {
        return sessionName;
    }

    /**
     * Holds the session length only after the constructor's normalize has run.
     */
    public long getSession_duration() {
        return session_duration;
    }

    public long getSession_start() {
        return session_start;
    }
}
