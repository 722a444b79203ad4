/*
 * Drives each public tracking call through one recording and checks the first batch the stub
 * receives. That batch must hold one event per name, with the global properties on each, each
 * call's own properties, a timed duration and an ending value. The test then resumes for a second
 * record. It checks that a separate tracker shares the global properties and that an event after
 * flushEvents lacks them. It also checks that events after pause are dropped and that screen enter
 * and exit events pair by id.
 */
package com.cyvazo.sdk.smartlook;

import static com.cyvazo.sdk.smartlook.TestSupport.API_KEY;
import static com.cyvazo.sdk.smartlook.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.cyvazo.sdk.smartlook.analytics.events.EventTracker;
import com.cyvazo.sdk.smartlook.core.ScreenInfo;
import com.cyvazo.sdk.smartlook.stub.RecordingServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EventTrackingTest {
    private RecordingServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void eventsOfEveryFormReachTheServerWithTheirProperties() throws Exception {
        server = new RecordingServer(API_KEY);
        ActivityController<TestSupport.ScreenActivity> controller = TestSupport.startRecording(server);
        Smartlook sdk = Smartlook.INSTANCE;

        // Sets plan and screen, which the loop below expects on every checked event.
        sdk.trackProperty("plan", "pro", true);
        sdk.trackJsonString("{\"screen\":\"home\"}", false);
        Bundle bundle = new Bundle();
        bundle.putString("from", "bundle");
        sdk.trackNamedEvent("named");
        sdk.trackEventWithBundle("bundled", bundle);
        sdk.trackEventWithJson("json", new JSONObject().put("from", "json"));
        sdk.trackEventFromJsonString("text", "{\"from\":\"text\"}");
        sdk.trackEventProperty("property", "from", "property");
        // Starts a timed event with the bundle's properties. The returned id ends it below, and
        // the 60 ms sleep is the lower bound checked on its duration.
        String timed = sdk.getEventValue("timed", bundle);
        // Started here and ended with a value by setCustomValue.
        String cancelled = sdk.getCustomValue("cancelled");
        Thread.sleep(60);
        sdk.setEventBundle(timed, null);
        sdk.setCustomValue(cancelled, "user left");
        // An unknown id must add nothing; the exact name list below proves it.
        sdk.clearCustomValue("unknown-id");
        controller.pause().stop();

        waitFor("the batch", () -> server.held().optJSONArray("batches").length() == 1);
        Map<String, JSONObject> events = byName(server.held().getJSONArray("batches").getJSONObject(0).getJSONArray("events"));
        // byName keeps one event per name, so any repeated name, such as Screen, collapses into
        // one key.
        assertEquals(List.of("Screen", "bundled", "cancelled", "json", "named", "property", "text", "timed"),
                events.keySet().stream().sorted().toList());
        // named expects "" because optString gives "" for a missing key, so that event must have
        // no from.
        Map<String, String> from = Map.of("named", "", "bundled", "bundle", "json", "json", "text", "text",
                "property", "property", "timed", "bundle");
        for (Map.Entry<String, String> expected : from.entrySet()) {
            JSONObject props = events.get(expected.getKey()).getJSONObject("props");
            assertEquals("pro", props.getString("plan"));
            assertEquals("home", props.getString("screen"));
            assertEquals(expected.getValue(), props.optString("from"));
        }
        assertTrue(events.get("timed").getLong("duration") >= 60);
        assertEquals("user left", events.get("cancelled").getString("value"));

        controller.start().resume();
        // Resuming begins record "1"; its init response must exist before the next events are
        // tracked.
        waitFor("the next record's init", () -> ScreenInfo.BusinessDependencies.getSessionHandler().getInitResponse("1") != null);
        // A new tracker flushes on its own; its event still carries plan.
        EventTracker fresh = new EventTracker();
        fresh.track("again");
        fresh.flush(false, true, ScreenInfo.BusinessDependencies.getSessionHandler().getSessionName());
        sdk.flushEvents();
        sdk.trackNamedEvent("cleared");
        Smartlook.pause();
        // Tracked after pause, and expected to be missing from the second batch.
        sdk.trackNamedEvent("after pause");

        waitFor("the second batch", () -> server.held().optJSONArray("batches").length() == 2);
        JSONArray second = server.held().getJSONArray("batches").getJSONObject(1).getJSONArray("events");
        Map<String, JSONObject> later = byName(second);
        assertEquals("pro", later.get("again").getJSONObject("props").getString("plan"));
        assertFalse(later.get("cleared").getJSONObject("props").has("plan"));
        assertFalse(later.containsKey("after pause"));
        List<JSONObject> screens = screens(second);
        assertEquals(2, screens.size());
        // Resume yields a url screen event and pause a url_exit with the same id.
        assertEquals("url", screens.get(0).getString("type"));
        assertEquals("url_exit", screens.get(1).getString("type"));
        assertEquals(screens.get(0).getString("id"), screens.get(1).getString("id"));
    }

    /**
     * A later event of the same name replaces an earlier one.
     */
    private static Map<String, JSONObject> byName(JSONArray events) throws Exception {
        Map<String, JSONObject> byName = new HashMap<>();
        for (int i = 0; i < events.length(); i++) {
            byName.put(events.getJSONObject(i).getString("name"), events.getJSONObject(i));
        }
        return byName;
    }

    private static List<JSONObject> screens(JSONArray events) throws Exception {
        List<JSONObject> screens = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) {
            if (events.getJSONObject(i).getString("name").equals("Screen")) {
                screens.add(events.getJSONObject(i));
            }
        }
        return screens;
    }
}
