/*
 * Runs video encoding jobs one at a time in arrival order. enqueue appends a VideoEncoder and
 * starts it only when it is the sole entry. The head stays in the queue while it encodes, so the
 * queue size shows whether a job is running. The encoder reports through onEncodingSuccess or
 * onEncodingFailure; these route the result, drop the finished head and start the next job on a
 * background task.
 */
package com.cyvazo.sdk.smartlook.analytics.video;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.cyvazo.sdk.smartlook.analytics.AnalyticsController;
import com.cyvazo.sdk.smartlook.analytics.recording.capture.ScreenCapture;
import com.cyvazo.sdk.smartlook.util.FileUtils;

import java.util.LinkedList;
import java.util.Queue;

public final class VideoEncodeQueue implements EncodingCallback {

    private Queue<EncodingTask> pendingTasks = new LinkedList<>();

    @Override
    public final void onEncodingSuccess(@NonNull String sessionId, boolean notifyOnFinish, int sessionIndex) {
        FileUtils.getSessionDir("/video_images/" + sessionIndex + "/", sessionId);

        handleResult(sessionId, notifyOnFinish, true, sessionIndex);
        removeCompleted();
    }

    @Override
    public final void onEncodingFailure(@NonNull String sessionId, boolean notifyOnFinish, int sessionIndex) {
        handleResult(sessionId, notifyOnFinish, false, sessionIndex);
        removeCompleted();
    }

    public final void enqueue(@NonNull String sessionId, boolean notifyOnFinish, int sessionIndex) {
        pendingTasks.add(new VideoEncoder(sessionId, notifyOnFinish, this, sessionIndex));

        // A size of 1 means nothing else is running; with more entries, the running head starts
        // this job through removeCompleted when it finishes.
        if (pendingTasks.size() == 1) {
            processQueue();
        }
    }

    private void processQueue() {

        // Starts the head, if any: enqueue calls this only when nothing runs, removeCompleted once
        // the running task is removed.
        if (!pendingTasks.isEmpty()) {
            // encode runs off the caller's thread, and its callbacks, and therefore the next
            // processQueue, run on that background thread.
            AsyncTask.execute(new Runnable() {
                @Override
                public final void run() {
                    pendingTasks.peek().encode();
                }
            });
        }
    }

    /**
     * notifyOnFinish picks the receiver: AnalyticsController gets only the success flag, while
     * ScreenCapture also gets the session id and index.
     */
    private void handleResult(@NonNull String sessionId, boolean notifyOnFinish, boolean didSucceed, int sessionIndex) {

        if (notifyOnFinish) {
            AnalyticsController.onVideoEncoded(didSucceed);
        }
        else {
            ScreenCapture.onVideoEncoded(sessionId, didSucceed, sessionIndex);
        }
    }

    private void removeCompleted() {
        pendingTasks.poll();
        processQueue();
    }
}
