/*
 * Sets the SDK up on an already started activity, then moves to a second activity. It checks that
 * the record keeps going while any activity is started and is uploaded only once the last one
 * stops.
 */
package com.cyvazo.sdk.smartlook.analytics.video;

import static com.cyvazo.sdk.smartlook.TestSupport.API_KEY;
import static com.cyvazo.sdk.smartlook.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvazo.sdk.smartlook.Smartlook;
import com.cyvazo.sdk.smartlook.TestSupport;
import com.cyvazo.sdk.smartlook.core.ScreenInfo;
import com.cyvazo.sdk.smartlook.stub.RecordingServer;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ActivityHandOverTest {
    private RecordingServer server;

    /**
     * An empty subclass, so the second screen is a distinct activity class.
     */
    public static class HomeActivity extends TestSupport.ScreenActivity {
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    public void recordGoesOnUntilTheLastStartedActivityStopsWhenSetUpOnAStartedOne() throws Exception {
        server = TestSupport.startServer(new RecordingServer(API_KEY));
        ActivityController<TestSupport.ScreenActivity> login = Robolectric.buildActivity(TestSupport.ScreenActivity.class).setup();
        Smartlook.INSTANCE.setupWithActivity(API_KEY, true, login.get(), null);
        Smartlook.start();
        waitFor("the first record's init", () -> ScreenInfo.BusinessDependencies.getSessionHandler().getInitResponse("0") != null);

        // Pauses the first activity, starts the second, then stops the first, the order Android
        // uses when switching activities, so one activity is always started.
        login.pause();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        login.stop();
        // Runs three seconds of main-looper time; no recording upload is expected while the home
        // activity is still started.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(Smartlook.INSTANCE.isSessionRecording());
        assertEquals(0, server.held().getJSONArray("recordings").length());

        // Stopping the last started activity is expected to end the record and upload it; waitFor
        // idles the looper until the stub holds one.
        home.pause().stop();
        waitFor("the recording", () -> server.held().optJSONArray("recordings").length() == 1);
    }
}
