/*
 * Runs the SDK against a server whose check reply turns off API consent and mobile data. It checks
 * that a user id given to trackEvent is only kept in SdkPreferences with an update marked pending.
 * It also checks that a recording upload leaves its files on disk, so the server ends up holding
 * no updates and no recordings.
 */
package com.cyvazo.sdk.smartlook.session;

import static com.cyvazo.sdk.smartlook.TestSupport.API_KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvazo.sdk.smartlook.Smartlook;
import com.cyvazo.sdk.smartlook.TestSupport;
import com.cyvazo.sdk.smartlook.analytics.SessionHandler;
import com.cyvazo.sdk.smartlook.core.ScreenInfo;
import com.cyvazo.sdk.smartlook.stub.RecordingServer;
import com.cyvazo.sdk.smartlook.util.SdkPreferences;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestrictedServerTest {
    private RecordingServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    public void withoutConsentIdentityIsOnlyStoredAndWithoutMobileDataUploadIsSkipped() throws Exception {
        // These options make RecordingServer answer every check with consent.api and
        // options.mobileData set to false.
        server = new RecordingServer(API_KEY).apiConsent(false).mobileData(false);
        TestSupport.startRecording(server);
        SessionHandler handler = ScreenInfo.BusinessDependencies.getSessionHandler();

        Smartlook.INSTANCE.trackEvent("user-2");
        assertEquals("user-2", SdkPreferences.getUserId());
        assertTrue(SdkPreferences.isUpdatePending());

        File[] files = RecordingUploadTest.writeRecord(handler.getSessionName(), true);
        ScreenInfo.BusinessDependencies.getRecordingUploader().uploadRecording(handler.getSessionName(), false, "0");
        // A skipped upload leaves nothing to wait for, so the test gives background threads a
        // fixed 500 ms and drains the main looper before it asserts that nothing arrived.
        Thread.sleep(500);
        TestSupport.idleMain();
        for (File file : files) assertTrue(file.getName(), file.exists());
        JSONObject held = server.held();
        assertEquals(0, held.getJSONArray("updates").length());
        assertEquals(0, held.getJSONArray("recordings").length());
    }
}
