/*
 * Starts the SDK while only a server with another API key is up, so the check is refused with 401
 * and the handler holds no check response, sid or init response. Once a server with the right key
 * runs, 3 seconds of main-looper time still bring no check. A further 1.1 seconds, 4.1 in all, let
 * the retry through. The test then matches the visitor, session and record ids the handler holds
 * against those the server handed out, and checks that a later identity update carries them.
 */
package com.cyvazo.sdk.smartlook.session;

import static com.cyvazo.sdk.smartlook.TestSupport.API_KEY;
import static com.cyvazo.sdk.smartlook.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cyvazo.sdk.smartlook.Smartlook;
import com.cyvazo.sdk.smartlook.TestSupport;
import com.cyvazo.sdk.smartlook.analytics.SessionHandler;
import com.cyvazo.sdk.smartlook.core.ScreenInfo;
import com.cyvazo.sdk.smartlook.stub.RecordingServer;
import com.cyvazo.sdk.smartlook.util.SdkPreferences;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SessionSyncTest {
    private RecordingServer refusing;
    private RecordingServer server;

    @After
    public void stopServers() {
        if (refusing != null) refusing.stop();
        if (server != null) server.stop();
    }

    @Test
    public void refusedCheckRetriesAfterFourSecondsThenSessionSyncsAndIdentityUpdates() throws Exception {
        // RecordingServer rejects any check whose key differs from its own with 401 "invalid api
        // key", which is what makes this first check fail.
        refusing = TestSupport.startServer(new RecordingServer("other-key"));
        Robolectric.buildActivity(TestSupport.ScreenActivity.class).setup();
        Smartlook.INSTANCE.setupAndStart(API_KEY, true, null);
        SessionHandler handler = ScreenInfo.BusinessDependencies.getSessionHandler();
        waitFor("refused check", () -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("Check rest call failed")));
        assertNull(handler.getCheckResponse());
        assertNull(handler.getLastSid());
        assertNull(handler.getInitResponse("0"));

        server = TestSupport.startServer(new RecordingServer(API_KEY));
        // The 300 ms sleep and the idle give any check started within these 3 seconds time to
        // arrive. An empty visitors list then shows that the retry has not run yet.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Thread.sleep(300);
        TestSupport.idleMain();
        assertEquals(0, server.held().getJSONArray("visitors").length());
        // 3000 + 1100 ms = 4.1 s of looper time, which is past the four-second retry delay the
        // test expects.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        waitFor("init", () -> handler.getInitResponse("0") != null);

        JSONObject held = server.held();
        // The sid must be stored both on the handler and in SdkPreferences.
        String sid = held.getJSONArray("sessions").getString(0);
        assertEquals(held.getJSONArray("visitors").getString(0), handler.getCheckResponse().getVid());
        assertEquals(sid, handler.getLastSid());
        assertEquals(sid, SdkPreferences.getSid());
        assertEquals(held.getJSONArray("records").getJSONObject(0).getString("rid"), handler.getInitResponse("0").getRid());
        // Exactly one settings call is expected for the whole start-up, including the retry.
        assertEquals(1, held.getJSONArray("settings").length());

        // The update must carry the user id as referer and the JSON properties as referer_source.
        // The wait also needs the pending flag cleared, not just the server's copy.
        Smartlook.INSTANCE.trackEventFromJson("user-1", "{\"plan\":\"pro\"}");
        waitFor("update", () -> server.held().optJSONArray("updates").length() > 0 && !SdkPreferences.isUpdatePending());
        JSONObject update = server.held().getJSONArray("updates").getJSONObject(0);
        assertEquals(handler.getCheckResponse().getVid(), update.getString("vid"));
        assertEquals(sid, update.getString("sid"));
        assertEquals("user-1", update.getString("referer"));
        assertEquals("pro", new JSONObject(update.getString("referer_source")).getString("plan"));
    }
}
