/*
 * Drives the recording uploader directly against a RecordingServer. It uploads an events batch,
 * then a recording whose files are written by hand, and checks the ids in each query, the parts
 * the server stored, and that uploaded files are deleted. It then checks two cases where files
 * must stay on disk: a recording with no duration file, and an upload made after the server is
 * stopped, so the request fails.
 */
package com.cyvazo.sdk.smartlook.session;

import static com.cyvazo.sdk.smartlook.TestSupport.API_KEY;
import static com.cyvazo.sdk.smartlook.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyvazo.sdk.smartlook.TestSupport;
import com.cyvazo.sdk.smartlook.analytics.SessionHandler;
import com.cyvazo.sdk.smartlook.analytics.event.Event;
import com.cyvazo.sdk.smartlook.api.EventsRequest;
import com.cyvazo.sdk.smartlook.core.ScreenInfo;
import com.cyvazo.sdk.smartlook.stub.RecordingServer;
import com.cyvazo.sdk.smartlook.util.SdkStateHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RecordingUploadTest {
    private RecordingServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /**
     * Writes the files of record index "0" for a session: a 64-byte video, metadata with
     * session_start and session_duration, and, only when withDuration is true, a duration file
     * holding 1500. The duration File is returned even when it is not written, so callers can
     * check all three. RestrictedServerTest reuses this method.
     */
    static File[] writeRecord(String session, boolean withDuration) throws Exception {
        File video = SdkStateHelper.getVideoFile(true, session, "0");
        Files.write(video.toPath(), new byte[64]);
        File metadata = SdkStateHelper.getMetadataFile(true, session, "0");
        Files.writeString(metadata.toPath(), "{\"session_start\":1700000000000,\"session_duration\":1500}");
        File duration = SdkStateHelper.getDurationFile(true, session, "0");
        if (withDuration) Files.writeString(duration.toPath(), "1500");
        return new File[] {video, metadata, duration};
    }

    @Test
    public void batchAndRecordingReachServerAndFailuresKeepFiles() throws Exception {
        server = new RecordingServer(API_KEY);
        TestSupport.startRecording(server);
        SessionHandler handler = ScreenInfo.BusinessDependencies.getSessionHandler();
        RecordingUploader uploader = ScreenInfo.BusinessDependencies.getRecordingUploader();
        String session = handler.getSessionName();
        // These ids come from the handler's check and init responses and must match what the
        // server received in each query.
        String vid = handler.getCheckResponse().getVid();
        String rid = handler.getInitResponse("0").getRid();

        ArrayList<Event> events = new ArrayList<>(Arrays.asList(new Event("first", new JSONObject()), new Event("second", new JSONObject())));
        File batch = SdkStateHelper.getEventsFile(true, session, 0);
        // The batch is written to disk first, so the wait below can see the file removed once the
        // upload succeeds.
        SdkStateHelper.writeEvents(batch, events);
        uploader.uploadEventsBatch(batch, null, new EventsRequest(events), false, "0");
        waitFor("batch", () -> server.held().optJSONArray("batches").length() > 0 && !batch.exists());
        JSONObject sent = server.held().getJSONArray("batches").getJSONObject(0);
        JSONObject query = sent.getJSONObject("query");
        assertEquals(rid, query.getString("rid"));
        assertEquals(handler.getLastSid(), query.getString("sid"));
        assertEquals(vid, query.getString("vid"));
        assertEquals(API_KEY, query.getString("key"));
        // "default" is the storeGroup that RecordingServer puts in the options of its check reply.
        assertEquals("default", query.getString("group"));
        assertEquals("first", sent.getJSONArray("events").getJSONObject(0).getString("name"));
        assertEquals("second", sent.getJSONArray("events").getJSONObject(1).getString("name"));

        File[] files = writeRecord(session, true);
        // Read before uploading, because a successful upload deletes the metadata file, as the
        // assertion at the end of this step shows, and event_data must equal this text.
        String metadata = SdkStateHelper.readText(files[1]);
        uploader.uploadRecording(session, false, "0");
        waitFor("recording", () -> server.held().optJSONArray("recordings").length() > 0 && !files[0].exists());
        JSONObject recording = server.held().getJSONArray("recordings").getJSONObject(0);
        assertEquals(rid, recording.getJSONObject("query").getString("rid"));
        assertEquals(vid, recording.getJSONObject("query").getString("vid"));
        assertEquals("1500", recording.getJSONObject("query").getString("duration"));
        // 64 is the size of the video that writeRecord wrote.
        assertEquals(64, recording.getInt("video_bytes"));
        assertEquals(metadata, recording.getString("event_data"));
        JSONObject recordData = new JSONObject(recording.getString("record_data"));
        assertEquals(0, recordData.getInt("index"));
        // The expected timeClose is session_start plus 1500 ms, that is 1700000001500 ms since the
        // epoch, written in UTC ISO-8601 form.
        assertEquals("2023-11-14T22:13:21.500Z", recordData.getString("timeClose"));
        assertFalse(files[1].exists() || files[2].exists());

        // A pending events file and an unsent batch are added before the recording without a
        // duration. The assertion right after the call expects the upload to leave every one of
        // them in place.
        File pending = SdkStateHelper.getEventsDirectory(true, session, 0);
        SdkStateHelper.writeEvents(pending, events);
        File unsentBatch = SdkStateHelper.getEventsFile(true, session, 0);
        SdkStateHelper.writeEvents(unsentBatch, events);
        File[] noDuration = writeRecord(session, false);
        uploader.uploadRecording(session, false, "0");
        assertTrue("kept without duration", noDuration[0].exists() && noDuration[1].exists() && pending.exists() && unsentBatch.exists());

        // With the server stopped, the next upload fails. The test waits for the "Request failed"
        // log, then drains the main looper so that any work scheduled after the failure runs
        // before it checks that the files are still there.
        server.stop();
        File[] unsent = writeRecord(session, true);
        uploader.uploadRecording(session, false, "0");
        waitFor("failed upload", () -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("Request failed")));
        TestSupport.idleMain();
        for (File file : unsent) assertTrue(file.getName(), file.exists());
        assertTrue(pending.exists());
    }
}
