package com.cyvazo.sdk.smartlook.session;

import android.os.Handler;
import com.cyvazo.sdk.smartlook.api.RestHandler;

/**
 * Carries the recording upload's arguments so the success and error paths act on the same folder,
 * rid and fallback mode.
 */
public final class BatchUploadCallback implements RestHandler.Callback<Void> {
    final RecordingUploader recordingUploader;

    final String rid;
    final String recordingFolder;
    final boolean fallback;

    BatchUploadCallback(RecordingUploader recordingUploader, String recordingFolder, boolean fallback, String rid) {
        this.recordingUploader = recordingUploader;
        this.recordingFolder = recordingFolder;
        this.fallback = fallback;
        this.rid = rid;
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
