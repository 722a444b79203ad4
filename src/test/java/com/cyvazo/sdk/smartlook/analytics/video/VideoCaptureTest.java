/*
 * Records a session against the stub and captures a frame, checking that a view marked sensitive
 * is painted with the mask colour and others are not. It then pauses and checks that the uploaded
 * recording carries video bytes, record index 0 and the tracked custom event.
 */
package com.cyvazo.sdk.smartlook.analytics.video;

import static com.cyvazo.sdk.smartlook.TestSupport.API_KEY;
import static com.cyvazo.sdk.smartlook.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;

import com.cyvazo.sdk.smartlook.Smartlook;
import com.cyvazo.sdk.smartlook.TestSupport;
import com.cyvazo.sdk.smartlook.core.ScreenInfo;
import com.cyvazo.sdk.smartlook.stub.RecordingServer;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VideoCaptureTest {
    /**
     * Opaque green, passed to setLogLevel below; the pixel checks expect it as the paint over
     * sensitive views.
     */
    private static final int MASK = 0xFF00FF00;
    private RecordingServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /**
     * Reads the pixel at the view's centre in window coordinates, which matches the frame only
     * while the frame has the window's scale.
     */
    private static int centre(Bitmap frame, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return frame.getPixel(at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
    }

    @Test
    public void recordIsCapturedMaskedAndUploadedWithItsCustomEvents() throws Exception {
        server = new RecordingServer(API_KEY);
        TestSupport.ScreenActivity activity = TestSupport.startRecording(server).get();
        Smartlook sdk = Smartlook.INSTANCE;

        // Only the field is marked, so its centre must be MASK and the label's centre must not.
        sdk.addSensitiveView(activity.field);
        sdk.setLogLevel(MASK);
        Bitmap frame = ScreenInfo.BusinessDependencies.getVideoCaptureHandler().captureFrame(activity);
        assertEquals(MASK, centre(frame, activity.field));
        assertNotEquals(MASK, centre(frame, activity.label));

        sdk.trackNamedEvent("purchase");
        // Three seconds of main-looper time let the event reach the tracker before pause ends the
        // record.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Pausing closes the record and starts its upload; waitFor then idles until the stub holds
        // it.
        Smartlook.pause();
        waitFor("recording", () -> server.held().optJSONArray("recordings").length() > 0);

        JSONObject recording = server.held().getJSONArray("recordings").getJSONObject(0);
        assertTrue(recording.getInt("video_bytes") > 0);
        // record_data and event_data are JSON stored as strings inside the recording, so each is
        // parsed again.
        assertEquals(0, new JSONObject(recording.getString("record_data")).getInt("index"));
        assertTrue(new JSONObject(recording.getString("event_data")).getJSONArray("events").toString().contains("\"purchase\""));
    }
}
