/*
 * Runs the success step of a recording upload: BatchUploadCallback posts it to a Handler, and run
 * deletes that record's video and events folders through RecordingUploader.
 */
package com.cyvazo.sdk.smartlook.session;

final class PostResultRunnable implements Runnable {
    final BatchUploadCallback batchUploadCallback;

    PostResultRunnable(BatchUploadCallback batchUploadCallback) {
        this.batchUploadCallback = batchUploadCallback;
    }

    @Override
    public final void run() {
        BatchUploadCallback callback = this.batchUploadCallback;
        callback.recordingUploader.deleteRecordingFiles(callback.sessionName, callback.fallback, callback.recordKey);
    }
}
