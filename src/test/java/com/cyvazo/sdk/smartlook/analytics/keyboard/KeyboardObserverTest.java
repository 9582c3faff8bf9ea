/*
 * Drives KeyboardObserver on a Robolectric activity through the stubs' SoftKeyboard and checks
 * what reaches the listener, which records each report as "action x y w h". startObserving's
 * return code is checked too: 0 when observing starts, 1 without an activity, 2 for an adjust-pan
 * window.
 */
package com.cyvazo.sdk.smartlook.analytics.keyboard;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

import com.cyvazo.sdk.smartlook.stubs.SoftKeyboard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeyboardObserverTest {

    private final List<String> reported = new ArrayList<>();
    private final KeyboardObserver.KeyboardListener listener = (action, frame) ->
            reported.add(action + " " + frame.x + " " + frame.y + " " + frame.w + " " + frame.h);

    private Activity activity;
    private int rootHeight;

    @Before
    public void startActivity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This is read after setup(), once the decor view is laid out; the keyboard sizes below
        // are fractions of it.
        rootHeight = activity.getWindow().getDecorView().getHeight();
    }

    @Test
    public void reportsTheKeyboardShownThenHidden() {
        assertEquals(0, KeyboardObserver.startObserving(activity, listener));

        // With a root height of 1000 the keyboard is 400, so both reports read "0 600 <width>
        // 400", and hiding repeats the frame last shown.
        int keyboard = rootHeight * 2 / 5;
        SoftKeyboard.show(activity, keyboard);
        SoftKeyboard.hide(activity);

        int width = activity.getWindow().getDecorView().getWidth();
        String frame = "0 " + (rootHeight - keyboard) + " " + width + " " + keyboard;
        assertEquals(Arrays.asList("show " + frame, "hide " + frame), reported);
    }

    @Test
    public void layoutPassesThatLeaveTheStateReportNothing() {
        KeyboardObserver.startObserving(activity, listener);

        // The test expects nothing from hiding while hidden, and nothing from a keyboard 15% of
        // the root height tall. Half the height reports show, and shrinking to a third while shown
        // reports nothing. So the threshold lies above 15% and at most a third.
        SoftKeyboard.hide(activity);
        SoftKeyboard.show(activity, (int) (rootHeight * 0.15));
        SoftKeyboard.show(activity, rootHeight / 2);
        SoftKeyboard.show(activity, rootHeight / 3);

        assertEquals(1, reported.size());
    }

    @Test
    public void observesAdjustResizeWithAStateFlag() {
        // The state bit must not affect the adjust-resize check.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        assertEquals(0, KeyboardObserver.startObserving(activity, listener));

        SoftKeyboard.show(activity, rootHeight / 2);

        assertEquals(1, reported.size());
    }

    @Test
    public void answersWhyItCannotObserve() {
        assertEquals(1, KeyboardObserver.startObserving(null, listener));

        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        assertEquals(2, KeyboardObserver.startObserving(activity, listener));
    }

    @Test
    public void reportsNothingAfterStopObserving() {
        KeyboardObserver.startObserving(activity, listener);
        // After this, even a half-height keyboard, which otherwise reports show, gives nothing.
        KeyboardObserver.stopObserving(activity);

        SoftKeyboard.show(activity, rootHeight / 2);

        assertEquals(0, reported.size());
    }
}
