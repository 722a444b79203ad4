package com.cyvazo.sdk.smartlook.session;

import android.os.Handler;
import com.cyvazo.sdk.smartlook.api.RestHandler;

/**
 * Carries the recording upload's arguments so the success and error paths act on the same folder,
 * record and fallback mode.
 */
public final class BatchUploadCallback implements RestHandler.Callback<Void> {
    final RecordingUploader recordingUploader;

    final String recordKey;
    final String sessionName;
    final boolean fallback;

    BatchUploadCallback(RecordingUploader recordingUploader, String sessionName, boolean fallback, String recordKey) {
        this.recordingUploader = recordingUploader;
        this.sessionName = sessionName;
        this.fallback = fallback;
        this.recordKey = recordKey;
    }

    @Override
    public final void onSuccess(int responseCode, Void dummy) {
        // new Handler() binds to the calling thread's Looper, so this callback must run on a
        // Looper thread, or the constructor throws. File deletion then runs on that thread.
        new Handler().post(new PostResultRunnable(this));
    }

    @Override
    public final void onError(Exception e) {
        // The error path retries only in fallback mode, via retryUpload.
        this.recordingUploader.retryUpload(this.fallback);
    }
}
