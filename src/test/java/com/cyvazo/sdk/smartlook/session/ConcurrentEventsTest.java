/*
 * Tracks 3000 named events from each of two threads at once and expects all 6000 to be among the
 * custom events that TestSupport.eventsOnDisk reads back, so events added while the other thread
 * flushes must not be lost.
 */
package com.cyvazo.sdk.smartlook.session;

import static com.cyvazo.sdk.smartlook.TestSupport.API_KEY;
import static org.junit.Assert.assertEquals;

import com.cyvazo.sdk.smartlook.Smartlook;
import com.cyvazo.sdk.smartlook.TestSupport;
import com.cyvazo.sdk.smartlook.stub.RecordingServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConcurrentEventsTest {
    private RecordingServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    public void eventsTrackedWhileAnotherThreadFlushesAreAllKept() throws Exception {
        server = new RecordingServer(API_KEY);
        TestSupport.startRecording(server);

        // Each thread flushes the pending list past 100 events while the other one adds to it.
        Runnable burst = () -> {
            for (int i = 0; i < 3000; i++) Smartlook.INSTANCE.trackNamedEvent("burst");
        };
        Thread other = new Thread(burst);
        other.start();
        // The test thread runs the same loop instead of waiting, so the two bursts overlap, and
        // join makes the count wait for both.
        burst.run();
        other.join();
        assertEquals(6000, TestSupport.eventsOnDisk("custom").stream().filter(e -> "burst".equals(e.getName())).count());
    }
}
