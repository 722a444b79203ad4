/*
 * Drives the SDK singleton through setup on a Robolectric activity against a stub server, in
 * order: an event before setup, an empty key, two setups with different keys, and then start. At
 * each step it checks the Smartlook log, the stored key, the recording state and how many visitors
 * the stub holds.
 */
package com.cyvazo.sdk.smartlook;

import static com.cyvazo.sdk.smartlook.TestSupport.API_KEY;
import static com.cyvazo.sdk.smartlook.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cyvazo.sdk.smartlook.stub.RecordingServer;
import com.cyvazo.sdk.smartlook.util.SdkPreferences;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    private RecordingServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void setupTakesOneValidKeyAndStartRecordsOnceTheServerAllows() throws Exception {
        server = TestSupport.startServer(new RecordingServer(API_KEY));
        Activity activity = Robolectric.buildActivity(TestSupport.ScreenActivity.class).setup().get();
        Smartlook sdk = Smartlook.INSTANCE;

        // With code 0 ignored, the test expects the pre-setup event to log nothing under the
        // Smartlook tag. That keeps the log list empty, so index 0 below is the empty-key message.
        sdk.setIgnoredErrorCodes(List.of(0));
        sdk.trackNamedEvent("before setup");
        assertTrue(ShadowLog.getLogsForTag("Smartlook").isEmpty());
        sdk.setIgnoredErrorCodes(List.of());

        sdk.setupAndStart("", true, null);
        assertFalse(sdk.isInitialized());
        assertEquals("Smartlook api key cannot be empty!", ShadowLog.getLogsForTag("Smartlook").get(0).msg);
        // Idling the main looper first lets any queued upload run, so zero visitors shows that a
        // failed setup sends nothing to the stub.
        TestSupport.idleMain();
        assertEquals(0, server.held().getJSONArray("visitors").length());

        // The test expects the stored key to be API_KEY after both calls: the prefixed key comes
        // out as it, and the second key does not replace it.
        sdk.setupWithActivity("beta_" + API_KEY, true, activity, null);
        sdk.setupWithActivity("other-key", true, activity, null);
        assertEquals(API_KEY, SdkPreferences.getApiKey());
        assertFalse(sdk.isRecordingActive());

        Smartlook.start();
        // waitFor runs the main looper until the stub's check lets recording begin, failing after
        // ten seconds.
        waitFor("an allowed check", sdk::isRecordingActive);
        assertTrue(sdk.isSessionRecording());
        assertEquals(1, server.held().getJSONArray("visitors").length());
    }
}
