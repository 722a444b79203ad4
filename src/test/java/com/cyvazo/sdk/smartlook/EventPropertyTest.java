/*
 * Checks that a property set for an event name goes with every event of that name and with no
 * event of another name. Setting the property twice keeps the newer value.
 */
package com.cyvazo.sdk.smartlook;

import static com.cyvazo.sdk.smartlook.TestSupport.API_KEY;
import static com.cyvazo.sdk.smartlook.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.cyvazo.sdk.smartlook.stub.RecordingServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventPropertyTest {
    private RecordingServer server;

    @After
    public void stopServer() {
        // Guards the case where the test fails before the server is created.
        if (server != null) server.stop();
    }

    @Test
    public void propertySetForAnEventNameGoesWithEachEventOfThatName() throws Exception {
        server = new RecordingServer(API_KEY);
        TestSupport.startRecording(server);
        Smartlook sdk = Smartlook.INSTANCE;

        sdk.setEventProperty("checkout", "currency", "USD");
        // Replaces USD, so each checkout must carry EUR.
        sdk.setEventProperty("checkout", "currency", "EUR");
        sdk.trackNamedEvent("checkout");
        sdk.trackNamedEvent("search");
        // Starts a checkout by id and ends it. The count of 2 below shows it is sent as a second
        // checkout, which gets the property too.
        sdk.clearCustomValue(sdk.getCustomValue("checkout"));
        Smartlook.pause();

        waitFor("the batch", () -> server.held().optJSONArray("batches").length() == 1);
        JSONArray events = server.held().getJSONArray("batches").getJSONObject(0).getJSONArray("events");
        int checkouts = 0;
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            if (event.getString("name").equals("checkout")) {
                assertEquals("EUR", event.getJSONObject("props").getString("currency"));
                checkouts++;
            } else {
                // search must not pick up checkout's property.
                assertFalse(event.getJSONObject("props").has("currency"));
            }
        }
        assertEquals(2, checkouts);
    }
}
