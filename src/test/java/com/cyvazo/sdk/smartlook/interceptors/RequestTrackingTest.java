/*
 * Feeds one successful and one failed network call to InterceptorTracker, with times set relative
 * to the session start. It then checks the request events written to disk: URL, status code, start
 * time, duration, status, method and headers.
 */
package com.cyvazo.sdk.smartlook.interceptors;

import static com.cyvazo.sdk.smartlook.TestSupport.API_KEY;
import static org.junit.Assert.assertEquals;

import com.cyvazo.sdk.smartlook.TestSupport;
import com.cyvazo.sdk.smartlook.analytics.event.Event;
import com.cyvazo.sdk.smartlook.core.ScreenInfo;
import com.cyvazo.sdk.smartlook.interceptors.data.InterceptedData;
import com.cyvazo.sdk.smartlook.interceptors.headers.InterceptedHeader;
import com.cyvazo.sdk.smartlook.interceptors.tracking.InterceptorTracker;
import com.cyvazo.sdk.smartlook.stub.RecordingServer;
import java.util.Collections;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestTrackingTest {
    private RecordingServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    public void successAndErrorBecomeRequestEvents() throws Exception {
        server = new RecordingServer(API_KEY);
        TestSupport.startRecording(server);
        // Times below are built from the session start, so the stored event times come out as
        // offsets from it.
        long sessionStart = ScreenInfo.BusinessDependencies.getSessionHandler().getSessionStartTime();

        InterceptorTracker tracker = new InterceptorTracker();
        // A success from start + 100 to start + 350 ms is expected back as time 100 and duration
        // 250.
        tracker.trackSuccess(sessionStart + 100, sessionStart + 350, new InterceptedData("https://a.test/ok", "GET", 200,
                Collections.singletonList(new InterceptedHeader("Accept", "text/plain"))));
        // An error from start + 400 to start + 1400 ms is expected back as time 400 and duration
        // 1000, with status error.
        tracker.trackError(sessionStart + 400, sessionStart + 1400, new InterceptedData("https://a.test/fail", "POST", 503,
                Collections.emptyList()));

        // The two events are expected in the order they were tracked.
        List<Event> requests = TestSupport.eventsOnDisk("request");
        assertEquals(2, requests.size());
        check(requests.get(0), "https://a.test/ok", "200", 100, 250, "ok", "GET");
        check(requests.get(1), "https://a.test/fail", "503", 400, 1000, "error", "POST");
        assertEquals("Accept", requests.get(0).getProperties().getJSONArray("headers").getJSONObject(0).getString("name"));
    }

    /**
     * The URL is read from the screen name field and the status code, as a string, from value;
     * status and method sit in the properties object.
     */
    private static void check(Event e, String url, String code, long time, long duration, String status, String method)
            throws Exception {
        JSONObject props = e.getProperties();
        assertEquals(url, e.getScreenName());
        assertEquals(code, e.getValue());
        assertEquals(time, e.getTime());
        assertEquals(duration, e.getDuration());
        assertEquals(status, props.getString("status"));
        assertEquals(method, props.getString("method"));
    }
}
