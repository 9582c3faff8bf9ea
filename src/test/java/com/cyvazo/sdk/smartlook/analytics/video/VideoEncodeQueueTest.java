/*
 * Runs VideoEncodeQueue on session folders written into a temporary cache. It checks the outcome
 * through the log lines of ScreenCapture and AnalyticsController and through the bytes of
 * session_record.mp4. The notifyOnFinish flag decides who is told: false reports under
 * ScreenCapture with the session id and index, and true under AnalyticsController. awaitResults
 * polls ShadowLog, so the test doesn't rely on enqueue finishing before it returns. With
 * DeviceVideoEncoder installed, each video sample is one frame's raw ARGB pixels, which lets the
 * test check colours.
 */
package com.cyvazo.sdk.smartlook.analytics.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.cyvazo.sdk.smartlook.stubs.DeviceVideoEncoder;
import com.cyvazo.sdk.smartlook.util.FileUtils;
import com.cyvazo.sdk.smartlook.util.VideoConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoEncodeQueueTest {

    @Rule
    public TemporaryFolder cacheDir = new TemporaryFolder();

    private String savedTmpDir;
    private final VideoEncodeQueue queue = new VideoEncodeQueue();

    @Before
    public void pointCacheAtTemporaryFolder() {
        // FileUtils roots session folders at java.io.tmpdir, so pointing it at the rule's folder
        // gives each test a fresh, empty cache that is deleted afterwards.
        savedTmpDir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", cacheDir.getRoot().getPath());
    }

    @After
    public void restoreCache() {
        System.setProperty("java.io.tmpdir", savedTmpDir);
    }

    @Test
    public void encodesTheFramesInNumberOrderTimedByTheConfig() throws Exception {
        DeviceVideoEncoder.install();
        // As text, 8, 9 and 10 sort as 10, 8, 9, so red, green and blue coming out in that order
        // shows the frames are taken by numeric value.
        String dir = writeSession("s1", 0, new int[] {8, 9, 10}, new int[] {Color.RED, Color.GREEN, Color.BLUE});
        FileUtils.writeFile("[{\"duration\":400},{\"duration\":600},{\"duration\":700}]", dir + "config_raw.txt");

        queue.enqueue("s1", false, 0);

        assertEquals("[Video of session s1 index 0 encoded: true]", awaitResults("ScreenCapture", 1).toString());
        assertVideoColours(dir, Color.RED, Color.GREEN, Color.BLUE);
        assertEquals("1500", FileUtils.readFile(dir + "config_duration.txt"));
    }

    @Test
    public void noFramesAndNoEncoderReportFailureToTheComponentAsked() throws Exception {
        // Here there are no frames and DeviceVideoEncoder.install() is not called; notifyOnFinish
        // true sends the failure to AnalyticsController.
        queue.enqueue("empty", true, 0);
        assertEquals("[Video encoded: false]", awaitResults("AnalyticsController", 1).toString());

        writeSession("no-encoder", 1, new int[] {1}, new int[] {Color.RED});
        // A frame exists but no AVC encoder is registered, so this fails too, reported under
        // ScreenCapture because notifyOnFinish is false.
        queue.enqueue("no-encoder", false, 1);
        assertEquals("[Video of session no-encoder index 1 encoded: false]", awaitResults("ScreenCapture", 1).toString());
    }

    @Test
    public void sessionsEnqueuedTogetherAreAllEncoded() throws Exception {
        DeviceVideoEncoder.install();
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE};
        List<String> dirs = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            dirs.add(writeSession("s" + i, i, new int[] {1}, new int[] {colours[i]}));
        }

        // All three are queued before any result is awaited; comparing whole lists also checks
        // that results arrive in enqueue order.
        for (int i = 0; i < 3; i++) {
            queue.enqueue("s" + i, false, i);
        }

        List<String> results = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            results.add("Video of session s" + i + " index " + i + " encoded: true");
        }
        assertEquals(results, awaitResults("ScreenCapture", 3));
        for (int i = 0; i < 3; i++) {
            assertVideoColours(dirs.get(i), colours[i]);
        }
    }

    /** Writes JPEG frames of one colour each, at the captured image size, named "<number>.jpg". */
    private static String writeSession(String sessionId, int index, int[] numbers, int[] colours) throws IOException {
        String dir = FileUtils.getSessionDir("/video_images/" + index + "/", sessionId);
        for (int i = 0; i < numbers.length; i++) {
            Bitmap frame = Bitmap.createBitmap(VideoConfig.getVideoWidth(), VideoConfig.getVideoHeight(), Bitmap.Config.ARGB_8888);
            frame.eraseColor(colours[i]);
            try (FileOutputStream out = new FileOutputStream(dir + numbers[i] + ".jpg")) {
                // Quality 100 keeps JPEG loss small, but the colour check still allows a
                // difference of up to 15 per channel.
                frame.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
        }
        return dir;
    }

    private static List<String> awaitResults(String tag, int count) throws InterruptedException {
        // Polls every 20 ms for up to 30 s, rebuilding the list from every entry of the tag. On
        // timeout it returns what it has, so the caller's assertion fails showing the entries
        // found. The test expects the log to hold only this test's messages.
        long deadline = System.currentTimeMillis() + 30_000;
        List<String> results = new ArrayList<>();
        while (results.size() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            results.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                results.add(item.msg);
            }
        }
        return results;
    }

    /** The video holds one sample a frame, each the raw pixels of that frame. */
    private static void assertVideoColours(String dir, int... colours) throws IOException {
        int width = VideoConfig.getVideoWidth();
        int height = VideoConfig.getVideoHeight();
        // ARGB_8888 takes 4 bytes a pixel, so a 360x640 frame is 921,600 bytes and three frames
        // must total exactly 2,764,800.
        int frameBytes = width * height * 4;
        byte[] video = Files.readAllBytes(new File(dir + "session_record.mp4").toPath());
        assertEquals(colours.length * frameBytes, video.length);
        for (int i = 0; i < colours.length; i++) {
            Bitmap sample = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Codec buffers, like the sample written from one, are in the machine's byte order.
            sample.copyPixelsFromBuffer(ByteBuffer.wrap(video, i * frameBytes, frameBytes).order(ByteOrder.nativeOrder()));
            // Only the centre pixel is compared, and each channel gets a tolerance because JPEG is
            // lossy.
            int pixel = sample.getPixel(width / 2, height / 2);
            int expected = colours[i];
            assertTrue("frame " + i + " is " + Integer.toHexString(pixel),
                    Math.abs(Color.red(pixel) - Color.red(expected)) < 16
                            && Math.abs(Color.green(pixel) - Color.green(expected)) < 16
                            && Math.abs(Color.blue(pixel) - Color.blue(expected)) < 16);
        }
    }
}
