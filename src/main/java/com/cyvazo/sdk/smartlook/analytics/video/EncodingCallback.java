/*
 * Reports the two outcomes of one session's encoding; each is given the session id, the
 * notifyOnFinish flag and the session index.
 */
package com.cyvazo.sdk.smartlook.analytics.video;

import android.support.annotation.NonNull;

/**
 * Receives the result of one session's encoding.
 */
public interface EncodingCallback {

    void onEncodingSuccess(@NonNull String sessionId, boolean notifyOnFinish, int sessionIndex);

    void onEncodingFailure(@NonNull String sessionId, boolean notifyOnFinish, int sessionIndex);
}
