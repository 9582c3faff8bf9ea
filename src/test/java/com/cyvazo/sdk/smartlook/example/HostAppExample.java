/*
 * Walks one session through the SDK in the order a host app would. Keyboard reports from a live
 * activity are collected as KeyboardEvents. SessionEvents then normalises those together with
 * hand-made touches, a selector, a screen appearance and a landscape change. Finally three
 * coloured JPEG frames are encoded into the session's video. Results are printed, not asserted, so
 * the run fails only on an exception. It leaves java.io.tmpdir unchanged, so the example session
 * folder stays in the real cache directory.
 */
package com.cyvazo.sdk.smartlook.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.cyvazo.sdk.smartlook.analytics.event.KeyboardEvent;
import com.cyvazo.sdk.smartlook.analytics.event.MultiTouch;
import com.cyvazo.sdk.smartlook.analytics.event.OrientationEvent;
import com.cyvazo.sdk.smartlook.analytics.event.ScreenAppearEvent;
import com.cyvazo.sdk.smartlook.analytics.event.SelectorEvent;
import com.cyvazo.sdk.smartlook.analytics.event.SessionEvents;
import com.cyvazo.sdk.smartlook.analytics.event.Touch;
import com.cyvazo.sdk.smartlook.analytics.keyboard.KeyboardObserver;
import com.cyvazo.sdk.smartlook.analytics.recording.event.ViewFrame;
import com.cyvazo.sdk.smartlook.analytics.video.VideoEncodeQueue;
import com.cyvazo.sdk.smartlook.stubs.DeviceVideoEncoder;
import com.cyvazo.sdk.smartlook.stubs.SoftKeyboard;
import com.cyvazo.sdk.smartlook.util.DebugUtils;
import com.cyvazo.sdk.smartlook.util.FileUtils;
import com.cyvazo.sdk.smartlook.util.VideoConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A host app's use of the three jobs, under Robolectric with the device stand-ins of stubs/:
 * mvn -B test -Dtest=HostAppExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    @Test
    public void run() throws Exception {
        long sessionStart = 1_000;

        // 1. Observe the keyboard of an activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final ArrayList<KeyboardEvent> keyboardEvents = new ArrayList<>();
        // A one-element array is used because the lambda can only capture effectively final
        // locals; setting clock[0] before each keyboard change stamps the reports 2500 and 4000.
        final long[] clock = {sessionStart};
        KeyboardObserver.startObserving(activity, (action, frame) -> {
            System.out.println("keyboard " + action + ": " + DebugUtils.describe(frame));
            KeyboardEvent event = new KeyboardEvent();
            event.time = clock[0];
            // The copy keeps the object handed to the listener untouched when SessionEvents later
            // scales frames in place.
            event.frame = new ViewFrame(frame);
            keyboardEvents.add(event);
        });
        int rootHeight = activity.getWindow().getDecorView().getHeight();
        clock[0] = 2_500;
        // Half the root height counts as shown, as KeyboardObserverTest expects, and the hide then
        // reports the same frame.
        SoftKeyboard.show(activity, rootHeight / 2);
        clock[0] = 4_000;
        SoftKeyboard.hide(activity);
        KeyboardObserver.stopObserving(activity);

        // 2. Normalise a short session's events.
        ArrayList<MultiTouch> touches = new ArrayList<>(Arrays.asList(touch(1_500, 100, 200), touch(3_500, 150, 250)));
        SelectorEvent selector = new SelectorEvent();
        selector.time = 2_000;
        selector.view_frame = new ViewFrame(30, 60, 120, 48);
        ScreenAppearEvent appear = new ScreenAppearEvent();
        appear.time = 1_200;
        OrientationEvent landscape = new OrientationEvent();
        landscape.time = 3_000;
        landscape.orientation = 1;
        // Start and last screen timestamp are both 1000, so every time drops by 1000: touches to
        // 500 and 2500, the selector to 1000, the appearance to 200, landscape to 2000 and the
        // keyboard reports to 1500 and 3000. The duration is 5000. The second touch and the hide
        // report come after the change at 3000, so they get the swapped landscape ratios.
        SessionEvents events = new SessionEvents(touches, new ArrayList<>(Arrays.asList(selector)),
                new ArrayList<>(Arrays.asList(appear)), keyboardEvents, 6_000, sessionStart,
                new ArrayList<>(Arrays.asList(landscape)), "example", 0, sessionStart);
        // These print the values after the constructor has rewritten them in place.
        for (MultiTouch multiTouch : touches) {
            System.out.println("touch at " + multiTouch.time + " ms: " + DebugUtils.describe(multiTouch.touches.get(0)));
        }
        System.out.println("selector at " + selector.time + " ms: " + DebugUtils.describe(selector.view_frame));
        for (KeyboardEvent keyboard : keyboardEvents) {
            System.out.println("keyboard at " + keyboard.time + " ms: " + DebugUtils.describe(keyboard.frame));
        }
        System.out.println("screen appeared at " + appear.time + " ms, landscape from " + landscape.time
                + " ms, session lasts " + events.getSession_duration() + " ms");

        // 3. Encode the session's captured frames into its video.
        String dir = FileUtils.getSessionDir("/video_images/0/", "example");
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < colours.length; i++) {
            Bitmap frame = Bitmap.createBitmap(VideoConfig.getVideoWidth(), VideoConfig.getVideoHeight(), Bitmap.Config.ARGB_8888);
            frame.eraseColor(colours[i]);
            try (FileOutputStream out = new FileOutputStream(dir + i + ".jpg")) {
                frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        FileUtils.writeFile("[{\"duration\":400},{\"duration\":600},{\"duration\":800}]", dir + "config_raw.txt");
        // Without this no AVC encoder is registered, and encoding reports failure, as
        // VideoEncodeQueueTest shows.
        DeviceVideoEncoder.install();
        // notifyOnFinish true makes the result a "Video encoded: ..." line under the
        // AnalyticsController tag, which the loop below waits for.
        new VideoEncodeQueue().enqueue("example", true, 0);

        long deadline = System.currentTimeMillis() + 30_000;
        while (ShadowLog.getLogsForTag("AnalyticsController").isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // If nothing was logged within 30 s, get(0) throws IndexOutOfBoundsException and the run
        // fails.
        System.out.println("encoding: " + ShadowLog.getLogsForTag("AnalyticsController").get(0).msg);
        // With DeviceVideoEncoder each sample is one frame's raw pixels, so the file holds three
        // times width × height × 4 bytes.
        System.out.println("video " + dir + "session_record.mp4: " + new File(dir + "session_record.mp4").length()
                + " bytes, duration " + FileUtils.readFile(dir + "config_duration.txt") + " ms");
    }

    private static MultiTouch touch(long time, float x, float y) {
        Touch touch = new Touch();
        touch.x = x;
        touch.y = y;
        MultiTouch multiTouch = new MultiTouch();
        multiTouch.time = time;
        multiTouch.touches = Arrays.asList(touch);
        return multiTouch;
    }
}
