/*
 * Turns a session's captured JPEG frames into an H.264 MP4 through a surface-input MediaCodec and
 * a MediaMuxer. encode reads per-frame durations from config_raw.txt, sorts the frame files by the
 * number in their names and hands them to encodeFrames. encodeFrames draws one bitmap at a time
 * and draws the next only after the previous encoded sample is written, timing each sample from
 * the durations. It writes the total length to config_duration.txt and reports to the
 * EncodingCallback: success after a normal release, or failure when there are no frames, no codec
 * or an exception. bitrate and frameRate are static, so they are shared by every instance.
 */
package com.cyvazo.sdk.smartlook.analytics.video;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.support.annotation.NonNull;
import android.view.Surface;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyvazo.sdk.smartlook.analytics.recording.capture.ScreenCapture.FrameSetting;
import com.cyvazo.sdk.smartlook.util.FileUtils;
import com.cyvazo.sdk.smartlook.util.VideoConfig;

import java.io.File;
import java.io.FileFilter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public final class VideoEncoder extends EncodingTask {

    /**
     * Bits per second for KEY_BIT_RATE; setBitrate keeps the current value unless the new one is
     * above 400000.
     */
    private static int bitrate = 1_000_000;

    /**
     * Frames per second given to the codec; setFrameRate accepts only 2 to 20 inclusive, so 1 or
     * 25 is ignored.
     */
    private static int frameRate = 2;
    private String mimeType;
    private MediaCodecInfo codecInfo;

    /**
     * Running presentation time in microseconds, advanced by computePresentationTime and converted
     * to milliseconds once the last frame is written.
     */
    private long elapsedTime;

    private ArrayList<FrameSetting> frameSettings = new ArrayList<>();

    private String sessionId;
    private boolean notifyOnResult = false;
    private EncodingCallback callback;

    private int sessionIndex;

    private String videoPath;

    public VideoEncoder(@NonNull String sessionId, boolean notifyOnResult, @NonNull EncodingCallback callback, int sessionIndex) {
        this.sessionId = sessionId;
        this.notifyOnResult = notifyOnResult;
        this.callback = callback;
        this.sessionIndex = sessionIndex;
    }

    private static void setBitrate(int newBitrate) {

        if (newBitrate > 400000) {
            bitrate = newBitrate;
        }
    }

    public static void setFrameRate(int newFrameRate) {

        if (newFrameRate >= 2 && newFrameRate <= 20) {
            frameRate = newFrameRate;
        }
    }

    @Override
    public final void encode() {
        String rawConfig = FileUtils.readFile(
                FileUtils.getSessionDir("/video_images/" + sessionIndex + "/", sessionId) + "config_raw.txt");

        // If the config is missing or malformed, frameSettings stays empty.
        // computePresentationTime then throws IndexOutOfBoundsException on the second written
        // sample, which encodeFrames reports as a failure, so only a one-frame session succeeds.
        // In general, N frames need at least N-1 settings.
        if (rawConfig != null) {
            try {
                ArrayList<FrameSetting> decodedSettings = new Gson().fromJson(rawConfig, new TypeToken<ArrayList<FrameSetting>>() {}.getType());

                frameSettings.addAll(decodedSettings);
            } catch (Exception parseException) {
                // a malformed config is ignored
            }
        }

        ////////////////////////// ENCODING

        final File mp4File = new File(FileUtils.getSessionDir("/video_images/" + sessionIndex + "/", sessionId) + "session_record.mp4");
        // listFiles returns null when the directory is missing or unreadable; that case and an
        // empty result both lead to the failure call below.
        final File[] frameFiles = new File(FileUtils.getSessionDir("/video_images/" + sessionIndex + "/", sessionId)).listFiles(new FileFilter() {
            @Override
            public final boolean accept(File imgFile) {
                return imgFile.getName().endsWith("jpg");
            }
        });

        if (frameFiles != null && frameFiles.length > 0) {
            // Orders by the numeric name prefix rather than by string, so 9.jpg comes before
            // 12.jpg, whereas string order would put "12" first.
            Comparator<File> comparator = new Comparator<File>() {
                @Override
                public final int compare(File firstFile, File secondFile) {

                    // Format: %d.jpg

                    int timeFirst = Integer.parseInt(firstFile.getName().split("\\.")[0]);
                    int timeSecond = Integer.parseInt(secondFile.getName().split("\\.")[0]);

                    int delta = (timeFirst - timeSecond);

                    if (delta > 0) {
                        return 1;
                    }
                    else if (delta == 0) {
                        return 0;
                    }
                    else {
                        return -1;
                    }
                }
            };

            Arrays.sort(frameFiles, comparator);

            videoPath = mp4File.getPath();

            // timeRatio is half the file count, used only to bound maxFrames.
            encodeFrames(frameFiles, frameFiles.length * 0.5F, VideoConfig.getVideoWidth(), VideoConfig.getVideoHeight(), videoPath);
        }
        else {
            callback.onEncodingFailure(sessionId, notifyOnResult, sessionIndex);
        }
    }

    @SuppressLint("NewApi")
    private void encodeFrames(File[] frameFiles, float timeRatio, int width, int height, String outputPath) {
        // For example, 10 files at 2 fps give (int)(2 * 5.0) + 1 = 11, one more than the file
        // count, so the loop ends at the last file.
        int maxFrames = (int) (frameRate * timeRatio) + 1;

        mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;

        // A null result leaves encoderName null and sends the call straight to the failure report
        // at the else branch.
        codecInfo = CodecSelector.selectCodec(MediaCodecList.ALL_CODECS);

        String encoderName = null;

        if (codecInfo != null) {
            mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
            encoderName = codecInfo.getName();
        }

        // Declared outside the try so the cleanup after the catch can release whatever was
        // created; the two flags record whether stop is needed.
        MediaCodec encoderPtr = null;
        MediaMuxer muxerPtr = null;
        Surface inputSurfacePtr = null;
        boolean encoderStarted = false;
        boolean muxerStarted = false;

        if (encoderName != null) {
            try {
                MediaFormat mediaFormat = MediaFormat.createVideoFormat(mimeType, width, height);

                muxerPtr = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                encoderPtr = MediaCodec.createByCodecName(encoderName);

                mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
                mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
                // With surface color format, frames enter by drawing on the input surface's Canvas
                // instead of through input byte buffers; the key frame interval is in seconds.
                mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);

                encoderPtr.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

                // MediaCodec requires the input surface to be created after configure and before
                // start.
                inputSurfacePtr = encoderPtr.createInputSurface();

                encoderPtr.start();

                encoderStarted = true;

                ByteBuffer[] encoderOutputBuffers = encoderPtr.getOutputBuffers();

                int encoderStatus;
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

                boolean isEncoderCompleted = false;
                int frameIndex = 0;
                int trackIndex = -1;

                // The first frame is drawn before the loop; each later one is drawn only after a
                // sample has been written, so the encoder holds at most one pending frame.
                Bitmap myBitmap = loadScaledBitmap(frameFiles[0].getPath(), width, height);
                Canvas c = inputSurfacePtr.lockCanvas(new Rect(0, 0, width, height));
                c.drawBitmap(myBitmap, 0.0F, 0.0F, new Paint());

                inputSurfacePtr.unlockCanvasAndPost(c);

                while (!isEncoderCompleted) {
                    // Waits up to 10000 µs (10 ms). TRY_AGAIN_LATER simply loops; no end-of-stream
                    // is signalled, and the loop ends by counting written frames.
                    encoderStatus = encoderPtr.dequeueOutputBuffer(bufferInfo, 10000L);

                    if (encoderStatus != MediaCodec.INFO_TRY_AGAIN_LATER) {
                        if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            encoderOutputBuffers = encoderPtr.getOutputBuffers();
                        }
                        else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            // The track is added and the muxer started on the first format change,
                            // which must happen before any writeSampleData.
                            if (muxerStarted) {
                                fail("format changed twice");
                            }

                            MediaFormat newFormat = encoderPtr.getOutputFormat();

                            trackIndex = muxerPtr.addTrack(newFormat);
                            muxerPtr.start();

                            muxerStarted = true;
                        }
                        else if (encoderStatus < 0) {
                            fail("unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
                        }
                        else {
                            ByteBuffer encodedByte = encoderOutputBuffers[encoderStatus];

                            if (encodedByte == null) {
                                fail("encoderOutputBuffer " + encoderStatus + " was null");
                            }

                            // Codec config data already travels in the output format passed to
                            // addTrack, so zeroing its size keeps it out of the samples and stops
                            // it from advancing frameIndex.
                            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                bufferInfo.size = 0;
                            }

                            if (bufferInfo.size != 0) {
                                if (!muxerStarted) {
                                    fail("muxer hasn't started");
                                }

                                // Replaces the encoder's own timestamp with one built from the
                                // recorded frame durations.
                                bufferInfo.presentationTimeUs = computePresentationTime(frameIndex);

                                if (trackIndex == -1) {
                                    fail("video track not set yet");
                                }

                                muxerPtr.writeSampleData(trackIndex, encodedByte, bufferInfo);
                                frameIndex++;

                                if (frameIndex < frameFiles.length) {
                                    Bitmap myBitmap2 = loadScaledBitmap(frameFiles[frameIndex].getPath(), width, height);
                                    Canvas c2 = inputSurfacePtr.lockCanvas(new Rect(0, 0, width, height));
                                    c2.drawBitmap(myBitmap2, 0.0F, 0.0F, new Paint());

                                    inputSurfacePtr.unlockCanvasAndPost(c2);
                                }
                                else {
                                    // Last frame written: store the total duration

                                    // 500 ms for last

                                    elapsedTime = (elapsedTime / 1000L) + 500L;

                                    // elapsedTime holds microseconds here. Dividing by 1000 and
                                    // adding 500 ms for the last frame turns 1000000 µs into
                                    // "1500".
                                    FileUtils.writeFile(String.valueOf(elapsedTime),
                                            FileUtils.getSessionDir("/video_images/" + sessionIndex + "/", sessionId) + "config_duration.txt");
                                    isEncoderCompleted = true;
                                }

                                if (frameIndex == maxFrames) {
                                    isEncoderCompleted = true;
                                }
                            }

                            // Every dequeued buffer index, config buffers included, is handed back
                            // to the codec; render is false because output goes to the muxer, not
                            // to a display surface.
                            encoderPtr.releaseOutputBuffer(encoderStatus, false);
                        }
                    }
                }

                // The codec is stopped before the muxer; stop is called on the muxer only if it
                // started, since MediaMuxer throws IllegalStateException when stopping one that
                // never started, and its stop finalizes the MP4.
                if (encoderPtr != null) {
                    encoderPtr.stop();
                    encoderPtr.release();
                }

                if (muxerStarted) {
                    muxerPtr.stop();
                }

                muxerPtr.release();
                inputSurfacePtr.release();

                // Success is reported only after every resource has been released.
                callback.onEncodingSuccess(sessionId, notifyOnResult, sessionIndex);

                return;
            } catch (Exception encodingException) {
                // released and reported as a failure below
            }
        }
        else {
            callback.onEncodingFailure(sessionId, notifyOnResult, sessionIndex);

            return;
        }

        // Encoder cleanup after an encoding error

        if (encoderPtr != null) {
            // stop is attempted only on a started codec, and release runs either way; the muxer
            // below follows the same rule.
            if (encoderStarted) {
                try {
                    encoderPtr.stop();
                } catch (IllegalStateException e) {
                    // ignore if encoder is in invalid state
                }
            }

            encoderPtr.release();
        }

        if (muxerPtr != null) {
            if (muxerStarted) {
                try {
                    muxerPtr.stop();
                } catch (IllegalStateException e) {
                    // ignore if muxer is in invalid state
                }
            }

            muxerPtr.release();
        }

        if (inputSurfacePtr != null) {
            inputSurfacePtr.release();
        }

        // Failure is reported only after cleanup, so the queue's next job never starts while this
        // codec is still held.
        callback.onEncodingFailure(sessionId, notifyOnResult, sessionIndex);
    }

    /**
     * Frame k's time is the sum of the durations of frames 0 to k-1, converted from ms to µs. For
     * example, durations 400 and 600 give 0, 400000 and 1000000, and frame 0 resets elapsedTime.
     */
    private long computePresentationTime(int frameIndex) {
        long timeFrame = 0;

        if (frameIndex == 0) {
            elapsedTime = 0;
        }
        else {
            FrameSetting frameSetting = frameSettings.get(frameIndex - 1);
            long sampleDuration = frameSetting.duration;

            elapsedTime += (sampleDuration * 1000);

            timeFrame = elapsedTime;
        }

        return timeFrame;
    }

    /**
     * Decodes with power-of-two subsampling, then scales exactly to the target size and recycles
     * the intermediate bitmap; a bitmap that is already exact is returned as is.
     */
    private static Bitmap loadScaledBitmap(String imgPath, int newWidth, int newHeight) {

        Bitmap scaledBM = decodeSampledBitmap(imgPath, newWidth, newHeight);

        if (scaledBM.getWidth() == newWidth && scaledBM.getHeight() == newHeight) {
            return scaledBM;
        }

        Bitmap result = Bitmap.createScaledBitmap(scaledBM, newWidth, newHeight, false);

        scaledBM.recycle();

        return result;
    }

    private static Bitmap decodeSampledBitmap(String imgPath, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgPath, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        // RGB_565 uses 2 bytes per pixel instead of 4 and keeps no alpha channel.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = true;

        return BitmapFactory.decodeFile(imgPath, options);
    }

    /**
     * For example, a 2160x3840 image requested at 540x960 has halves of 1080x1920. The loop
     * doubles the sample size once to 2, since 1920 > 960 and 1080 > 540, then stops because 960
     * is not above 960. The image decodes at 1080x1920 and is then scaled down.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;

        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * The thrown RuntimeException is caught in encodeFrames, which then cleans up and reports
     * failure.
     */
    private static void fail(String message) {
        throw new RuntimeException(message);
    }
}
