/*
 * Checks that events flushed early in a recording reach the server as one batch and the rest go
 * out in a second batch when the SDK pauses. It also checks that no event appears in both batches
 * and that the recording's event data still holds both the early and the late events.
 */
package com.cyvazo.sdk.smartlook.session;

import static com.cyvazo.sdk.smartlook.TestSupport.API_KEY;
import static com.cyvazo.sdk.smartlook.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvazo.sdk.smartlook.Smartlook;
import com.cyvazo.sdk.smartlook.TestSupport;
import com.cyvazo.sdk.smartlook.core.ScreenInfo;
import com.cyvazo.sdk.smartlook.stub.RecordingServer;
import com.cyvazo.sdk.smartlook.util.SdkStateHelper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EventBatchTest {
    private RecordingServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    public void eventsFlushedDuringARecordAreSentOnceAndKeptInItsEventData() throws Exception {
        server = new RecordingServer(API_KEY);
        TestSupport.startRecording(server);
        String session = ScreenInfo.BusinessDependencies.getSessionHandler().getSessionName();

        // Past 100 pending events the tracker runs its periodic flush at once.
        for (int i = 0; i <= 100; i++) Smartlook.INSTANCE.trackNamedEvent("early");
        // The loop above tracks 101 events, with i running from 0 to 100. The wait needs the
        // server's copy and an empty batches folder, so the first batch is fully handled before
        // the late event is tracked.
        waitFor("the flushed batch", () -> server.held().optJSONArray("batches").length() == 1
                && SdkStateHelper.isFolderEmpty(SdkStateHelper.getBatchesFolder(true, false, session)));
        Smartlook.INSTANCE.trackNamedEvent("late");
        // Runs main-looper tasks due within the next 3 seconds of Robolectric time, so work
        // already scheduled on the main thread runs before the pause.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Smartlook.pause();
        waitFor("the recording and its batch", () -> server.held().optJSONArray("recordings").length() == 1
                && server.held().optJSONArray("batches").length() == 2);

        // A screen's start and exit share its id, so an event is told by its type and id.
        Set<String> ids = new HashSet<>();
        // sent counts every event in both batches, while ids keeps one key per type and id. An
        // event sent twice raises sent but not ids.size(): with one duplicate among N events, the
        // counts are N against N - 1.
        int sent = 0;
        JSONArray batches = server.held().getJSONArray("batches");
        for (int b = 0; b < batches.length(); b++) {
            JSONArray events = batches.getJSONObject(b).getJSONArray("events");
            for (int i = 0; i < events.length(); i++, sent++) ids.add(events.getJSONObject(i).getString("type") + events.getJSONObject(i).getString("id"));
        }
        assertEquals(sent, ids.size());
        // event_data arrives as JSON text, and its events array is turned back into a string only
        // so the two names can be searched for.
        String eventData = new JSONObject(server.held().getJSONArray("recordings").getJSONObject(0).getString("event_data"))
                .getJSONArray("events").toString();
        assertTrue(eventData.contains("\"early\"") && eventData.contains("\"late\""));
    }
}
