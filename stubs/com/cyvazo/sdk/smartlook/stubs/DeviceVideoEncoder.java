/*
 * Stand-in for the device's hardware video encoder, which Robolectric does not model: a
 * surface-input AVC encoder whose output samples carry the raw pixels of each frame drawn on its
 * input surface. Not the SDK's code; registered for every Robolectric run in robolectric.properties.
 */
package com.cyvazo.sdk.smartlook.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.cyvazo.sdk.smartlook.util.VideoConfig;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurface;

import java.nio.ByteBuffer;

public final class DeviceVideoEncoder {

    public static final String NAME = "stub.avc.encoder";

    private static final long INPUT_TIMEOUT_US = 1_000_000L;

    private DeviceVideoEncoder() {
    }

    /**
     * Puts the encoder on the device. Robolectric clears the codec lists between tests, so each
     * test that encodes calls this first.
     */
    public static void install() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(NAME)
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setIsEncoder(true)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build());
        int frameBytes = VideoConfig.getVideoWidth() * VideoConfig.getVideoHeight() * 4;
        // Each output sample is a plain copy of its input buffer, raw ARGB pixels, whereas a real
        // AVC encoder outputs a compressed H.264 stream.
        ShadowMediaCodec.addEncoder(NAME, new ShadowMediaCodec.CodecConfig(frameBytes, frameBytes, (in, out) -> out.put(in)));
    }

    /** Gives the codec an input surface that feeds it. */
    @Implements(MediaCodec.class)
    public static class EncoderShadow extends ShadowMediaCodec {

        @RealObject
        private MediaCodec codec;

        @Implementation
        protected Surface createInputSurface() {
            // Unlike MediaCodec, this throws no IllegalStateException when the codec is not in the
            // Configured state.
            Surface surface = new Surface(new SurfaceTexture(0));
            ((InputSurfaceShadow) Shadow.extract(surface)).codec = codec;
            return surface;
        }
    }

    /** Each frame drawn and posted becomes one input buffer of the codec, ARGB_8888 pixels. */
    @Implements(Surface.class)
    public static class InputSurfaceShadow extends ShadowSurface {

        private MediaCodec codec;
        private Bitmap frame;

        @Implementation
        @Override
        protected Canvas lockCanvas(Rect dirty) {
            // dirty must not be null and it sets the frame size, whereas Surface.lockCanvas
            // accepts null to lock the whole surface.
            frame = Bitmap.createBitmap(dirty.width(), dirty.height(), Bitmap.Config.ARGB_8888);
            return new Canvas(frame);
        }

        @Implementation
        @Override
        protected void unlockCanvasAndPost(Canvas canvas) {
            int index = codec.dequeueInputBuffer(INPUT_TIMEOUT_US);
            if (index < 0) {
                throw new IllegalStateException("encoder has no free input buffer");
            }
            ByteBuffer input = codec.getInputBuffer(index);
            frame.copyPixelsToBuffer(input);
            codec.queueInputBuffer(index, 0, input.position(), System.nanoTime() / 1000L, 0);
        }
    }
}
