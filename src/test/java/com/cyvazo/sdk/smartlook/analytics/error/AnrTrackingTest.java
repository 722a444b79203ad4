/*
 * Checks that an ANR error event appears only once the main looper stops being run. First the test
 * keeps idling the looper and expects no event; then it stops idling and waits for exactly one,
 * whose stack names this test method.
 */
package com.cyvazo.sdk.smartlook.analytics.error;

import static com.cyvazo.sdk.smartlook.TestSupport.API_KEY;
import static org.junit.Assert.*;

import com.cyvazo.sdk.smartlook.TestSupport;
import com.cyvazo.sdk.smartlook.analytics.event.Event;
import com.cyvazo.sdk.smartlook.stub.RecordingServer;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnrTrackingTest {
    private RecordingServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /**
     * Re-reads the session's error events from disk on each call and keeps only those named
     * ApplicationNotResponding.
     */
    private static List<Event> anrEvents() {
        return TestSupport.eventsOnDisk("error").stream()
                .filter(e -> "ApplicationNotResponding".equals(e.getName())).collect(Collectors.toList());
    }

    @Test
    public void onlyBlockedMainThreadGivesAnr() throws Exception {
        server = new RecordingServer(API_KEY);
        TestSupport.startRecording(server);

        // For six seconds the looper is idled every 20 ms, so queued main-thread work keeps
        // running and no ANR should be reported.
        long end = System.currentTimeMillis() + 6_000;
        while (System.currentTimeMillis() < end) {
            TestSupport.idleMain();
            Thread.sleep(20);
        }
        assertEquals(0, anrEvents().size());

        // From here on the looper is not idled, so main-thread work stays queued; the loop polls
        // every 500 ms for up to 20 seconds.
        long deadline = System.currentTimeMillis() + 20_000;
        List<Event> anrs = anrEvents();
        while (anrs.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
            anrs = anrEvents();
        }
        // The extra six seconds check that a block which goes on yields one event, not one per
        // check.
        Thread.sleep(6_000);
        anrs = anrEvents();
        assertEquals(1, anrs.size());
        assertEquals("error", anrs.get(0).getType());
        assertTrue(anrs.get(0).getValue(), anrs.get(0).getValue().contains("onlyBlockedMainThreadGivesAnr"));
    }
}
