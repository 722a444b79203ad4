/*
 * Throws an uncaught exception on a worker thread while recording. It checks that the default
 * handler set earlier still receives the exception and that one error event, carrying its message
 * and stack, is on disk.
 */
package com.cyvazo.sdk.smartlook.analytics.error;

import static com.cyvazo.sdk.smartlook.TestSupport.API_KEY;
import static org.junit.Assert.*;

import com.cyvazo.sdk.smartlook.TestSupport;
import com.cyvazo.sdk.smartlook.analytics.event.Event;
import com.cyvazo.sdk.smartlook.core.ScreenInfo;
import com.cyvazo.sdk.smartlook.stub.RecordingServer;
import com.cyvazo.sdk.smartlook.util.SdkStateHelper;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashTrackingTest {
    private RecordingServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    public void uncaughtExceptionIsStoredAndPassedOn() throws Exception {
        // A single-element array, so the lambda can store the exception it receives.
        Throwable[] seen = new Throwable[1];
        // Set before startRecording; the assertion below expects the exception to reach this
        // handler even after the SDK has started.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen[0] = e);
        server = new RecordingServer(API_KEY);
        TestSupport.startRecording(server);

        RuntimeException boom = new IllegalStateException("boom");
        Thread worker = new Thread(() -> { throw boom; });
        worker.start();
        // join returns only after the worker's uncaught handler has run, so both checks can follow
        // at once.
        worker.join();

        assertSame(boom, seen[0]);
        String session = ScreenInfo.BusinessDependencies.getSessionHandler().getSessionName();
        // Reads the folder directly, without eventsOnDisk's flush, so the event must have been
        // written by the crash handling itself.
        List<Event> errors = SdkStateHelper.readEvents(SdkStateHelper.getEventsFolder(true, false, session))
                .stream().filter(e -> "error".equals(e.getType())).collect(Collectors.toList());
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).getValue(), errors.get(0).getValue().contains("IllegalStateException: boom"));
        // The throwing lambda's frame belongs to this class, so a match shows the stored value
        // holds the stack trace as well as the message.
        assertTrue(errors.get(0).getValue().contains("CrashTrackingTest"));
    }
}
