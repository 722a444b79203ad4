/*
 * Runs a session against a stub whose check response forbids recording. It checks that no frame is
 * captured, that events still upload, and that neither a recording nor a video file is produced.
 */
package com.cyvazo.sdk.smartlook.analytics.video;

import static com.cyvazo.sdk.smartlook.TestSupport.API_KEY;
import static com.cyvazo.sdk.smartlook.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.cyvazo.sdk.smartlook.Smartlook;
import com.cyvazo.sdk.smartlook.TestSupport;
import com.cyvazo.sdk.smartlook.analytics.SessionHandler;
import com.cyvazo.sdk.smartlook.core.ScreenInfo;
import com.cyvazo.sdk.smartlook.stub.RecordingServer;
import com.cyvazo.sdk.smartlook.util.SdkStateHelper;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RecordingNotAllowedTest {
    private RecordingServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    public void nothingIsCapturedOrUploadedWhenServerForbidsRecording() throws Exception {
        server = new RecordingServer(API_KEY).recordingAllowed(false);
        TestSupport.ScreenActivity activity = TestSupport.startRecording(server).get();
        SessionHandler session = ScreenInfo.BusinessDependencies.getSessionHandler();

        // The test expects captureFrame to give no frame while recording is forbidden.
        assertNull(ScreenInfo.BusinessDependencies.getVideoCaptureHandler().captureFrame(activity));
        // Read before pause so the video file for record 0 of this session can be looked up at the
        // end.
        String name = session.getSessionName();
        Smartlook.INSTANCE.trackNamedEvent("purchase");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Smartlook.pause();
        // An uploaded event batch shows that analytics still flow while recording is forbidden.
        waitFor("events", () -> server.held().optJSONArray("batches").length() > 0);
        // The extra second and idle give any recording upload time to arrive before the checks.
        Thread.sleep(1000);
        TestSupport.idleMain();

        assertEquals(0, server.held().getJSONArray("recordings").length());
        assertFalse(SdkStateHelper.getVideoFile(false, name, "0").exists());
    }
}
