/*
 * Checks that a session left on disk by an earlier run is uploaded after the live session's own
 * upload and then removed. That session holds a video, metadata, a duration and one event batch.
 * The test writes the files through SdkStateHelper so they lie where the SDK looks for them.
 */
package com.cyvazo.sdk.smartlook;

import static com.cyvazo.sdk.smartlook.TestSupport.API_KEY;
import static com.cyvazo.sdk.smartlook.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import com.cyvazo.sdk.smartlook.analytics.event.Event;
import com.cyvazo.sdk.smartlook.stub.RecordingServer;
import com.cyvazo.sdk.smartlook.util.SdkStateHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CacheResendTest {
    private RecordingServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void sessionLeftByAnEarlierRunIsResentAfterALiveUpload() throws Exception {
        // create=true makes the folders first; record "0" matches events index 0 below.
        Files.write(SdkStateHelper.getVideoFile(true, "earlier", "0").toPath(), new byte[] {1, 2, 3});
        Files.writeString(SdkStateHelper.getMetadataFile(true, "earlier", "0").toPath(),
                new JSONObject().put("session_start", 1000).put("session_duration", 2000).toString());
        Files.writeString(SdkStateHelper.getDurationFile(true, "earlier", "0").toPath(), "2000");
        Event left = new Event("left over", "e1", "Main", List.of(), "", 1L, 1L, -1L, new JSONObject(), new JSONObject(), "custom", "mobile");
        SdkStateHelper.writeEvents(SdkStateHelper.getEventsFile(true, "earlier", 0), List.of(left));

        server = new RecordingServer(API_KEY);
        TestSupport.startRecording(server);
        // Runs the main-looper tasks due within two seconds of Robolectric's clock before pausing.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Smartlook.pause();

        File earlier = SdkStateHelper.getSessionFolder(false, false, "earlier");
        // The earlier session's folder disappearing marks the resend as finished.
        waitFor("the resend", () -> !earlier.exists());
        JSONObject held = server.held();
        // Index 0 is the live record and index 1 the resent one; 3 is the length of the written
        // video.
        assertEquals(2, held.getJSONArray("recordings").length());
        assertEquals(3, held.getJSONArray("recordings").getJSONObject(1).getInt("video_bytes"));
        assertEquals("left over", held.getJSONArray("batches").getJSONObject(1).getJSONArray("events").getJSONObject(0).getString("name"));
        // An empty session name resolves to the SDK root itself, so no session folder may be left.
        assertEquals(0, SdkStateHelper.getSessionFolder(false, false, "").list().length);
    }
}
