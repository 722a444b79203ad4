package com.cyvazo.sdk.smartlook;

import static com.cyvazo.sdk.smartlook.TestSupport.API_KEY;
import static com.cyvazo.sdk.smartlook.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyvazo.sdk.smartlook.stub.RecordingServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionLifecycleTest {
    private RecordingServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    public void startTrackPauseUploadsEventsAndRecording() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        server = TestSupport.startServer(new RecordingServer(API_KEY));
        Robolectric.buildActivity(TestSupport.ScreenActivity.class).setup();
        Smartlook sdk = Smartlook.INSTANCE;
        assertFalse(sdk.isRecordingActive());
        sdk.setupAndStart(API_KEY, true, null);
        waitFor("init", () -> sdk.isRecordingActive() && server.held().optJSONArray("records").length() > 0);
        sdk.trackNamedEvent("purchase");
        org.robolectric.shadows.ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        Smartlook.pause();
        waitFor("upload", () -> server.held().optJSONArray("recordings").length() > 0 && server.held().optJSONArray("batches").length() > 0);
        JSONObject held = server.held();
        System.out.println(held.toString(2));
    }
}
