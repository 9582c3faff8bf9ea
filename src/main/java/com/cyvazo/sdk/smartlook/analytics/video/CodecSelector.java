/*
 * Finds the first AVC-capable encoder in a MediaCodecList, taking the codecs in the list's own
 * order.
 */
package com.cyvazo.sdk.smartlook.analytics.video;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

public final class CodecSelector {

    private CodecSelector() {
    }

    /**
     * The first encoder of the MediaCodecList kind (e.g. MediaCodecList.ALL_CODECS) that supports
     * video/avc, or null when there is none.
     */
    public static MediaCodecInfo selectCodec(int kind) {
        // Decoders are skipped even when they handle video/avc. The type check ignores case, so
        // "VIDEO/AVC" also matches.
        for (MediaCodecInfo codecInfo : new MediaCodecList(kind).getCodecInfos()) {
            if (!codecInfo.isEncoder()) {
                continue;
            }

            for (String type : codecInfo.getSupportedTypes()) {
                if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    return codecInfo;
                }
            }
        }

        // Reached only when no encoder of this kind lists video/avc.
        return null;
    }
}
