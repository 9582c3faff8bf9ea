/*
 * Checks under Robolectric how the SessionEvents constructor rewrites the event objects it is
 * given, in place. It checks the session duration, the times shifted to a session base, and the
 * coordinates scaled from screen to video pixels by the orientation in force at each event. Each
 * test fills the lists through helpers, calls build and asserts on the objects it kept. JUnit
 * creates a fresh instance per test, so the lists start empty.
 */
package com.cyvazo.sdk.smartlook.analytics.event;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.cyvazo.sdk.smartlook.analytics.recording.event.ViewFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SessionEventsTest {

    private final ArrayList<MultiTouch> touches = new ArrayList<>();
    private final ArrayList<SelectorEvent> selectors = new ArrayList<>();
    private final ArrayList<ScreenAppearEvent> appears = new ArrayList<>();
    private final ArrayList<KeyboardEvent> keyboards = new ArrayList<>();
    private final ArrayList<OrientationEvent> orientations = new ArrayList<>();

    /** The portrait ratios of the display Robolectric reports, video a third of the screen. */
    private float[] portraitRatios() {
        // The integer division mirrors VideoConfig, so a 1081-pixel width gives 360/1081 rather
        // than exactly a third.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return new float[] {
                (metrics.widthPixels / 3) / (float) metrics.widthPixels,
                (metrics.heightPixels / 3) / (float) metrics.heightPixels
        };
    }

    @Test
    public void normalisesTimesAndScalesByTheOrientationAtEachEvent() {
        orientation(1000, 0);
        orientation(3000, 1);
        Touch touch = touchAt(2000, 90, 300);
        SelectorEvent selector = new SelectorEvent();
        selector.time = 4000;
        selector.view_frame = new ViewFrame(60, 120, 30, 90);
        selectors.add(selector);
        KeyboardEvent keyboard = new KeyboardEvent();
        keyboard.time = 5000;
        keyboard.frame = new ViewFrame(0, 300, 300, 150);
        keyboards.add(keyboard);
        ScreenAppearEvent appear = new ScreenAppearEvent();
        appear.time = 1500;
        appears.add(appear);

        // End 9000, start 500 and last screen timestamp 800 give two bases. Appearances and
        // orientations shift by the start (1500 to 1000, 3000 to 2500). Touches, selectors and
        // keyboards shift by 800 (2000 to 1200, 4000 to 3200).
        SessionEvents events = build(9000, 500, 800);

        float[] r = portraitRatios();
        assertEquals(8500, events.getSession_duration());
        assertEquals(1000, appear.time);
        assertEquals(Arrays.asList(500L, 2500L), Arrays.asList(orientations.get(0).time, orientations.get(1).time));
        assertEquals(1200, touches.get(0).time);
        // The touch at 2000 falls after the portrait change at 1000 and before landscape at 3000,
        // so x uses the width ratio and y the height ratio.
        assertEquals(90 * r[0], touch.x, 0.0001);
        assertEquals(300 * r[1], touch.y, 0.0001);
        // Landscape swaps the ratios.
        assertEquals(3200, selector.time);
        assertFrame(selector.view_frame, 60 * r[1], 120 * r[0], 30 * r[1], 90 * r[0]);
        assertEquals(4200, keyboard.time);
        assertFrame(keyboard.frame, 0, 300 * r[0], 300 * r[1], 150 * r[0]);
    }

    @Test
    public void noOrientationYetIsPortraitAndAnEventAtTheTimestampApplies() {
        // Orientation 2 counts as landscape, as any nonzero value does.
        orientation(1000, 2);
        // 999 comes before the only change, so portrait applies; 1000 equals the change's time and
        // already takes landscape.
        Touch before = touchAt(999, 90, 300);
        Touch atChange = touchAt(1000, 90, 300);

        // A zero start and a zero last screen timestamp leave every time unchanged.
        build(2000, 0, 0);

        float[] r = portraitRatios();
        assertEquals(90 * r[0], before.x, 0.0001);
        assertEquals(90 * r[1], atChange.x, 0.0001);
        assertEquals(300 * r[0], atChange.y, 0.0001);
    }

    private SessionEvents build(long end, long start, long lastScreenTimestamp) {
        return new SessionEvents(touches, selectors, appears, keyboards, end, start, orientations,
                "session-events-test", 0, lastScreenTimestamp);
    }

    private void orientation(long time, int orientation) {
        OrientationEvent event = new OrientationEvent();
        event.time = time;
        event.orientation = orientation;
        orientations.add(event);
    }

    private Touch touchAt(long time, float x, float y) {
        Touch touch = new Touch();
        touch.x = x;
        touch.y = y;
        MultiTouch multiTouch = new MultiTouch();
        multiTouch.time = time;
        multiTouch.touches = Arrays.asList(touch);
        touches.add(multiTouch);
        return touch;
    }

    /**
     * The expected values are cast to int, so the test expects scaled frame values cut toward
     * zero, not rounded.
     */
    private static void assertFrame(ViewFrame frame, float x, float y, float w, float h) {
        assertEquals(Arrays.asList((int) x, (int) y, (int) w, (int) h), Arrays.asList(frame.x, frame.y, frame.w, frame.h));
    }
}
