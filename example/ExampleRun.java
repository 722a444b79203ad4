/*
 * Runs the example app under Robolectric against a local RecordingServer, drives it through a tap
 * and a pause, then prints what the server holds. The server's address goes into the application's
 * metadata before the activity is built, so it is already there when onCreate sets the SDK up.
 * Each wait goes through waitFor, which idles the main looper between polls so tasks the SDK posts
 * to the main thread can run. The pause at the end is what ends the record, so the recording check
 * comes only after it.
 */
package com.cyvazo.sdk.smartlook.example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Window;

import com.cyvazo.sdk.smartlook.Smartlook;
import com.cyvazo.sdk.smartlook.api.Server;
import com.cyvazo.sdk.smartlook.stub.RecordingServer;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the example app under Robolectric against the stub server: Robolectric plays the device,
 * this class plays the host (the manifest's server setting, a user's tap, the app going away) and
 * prints what the server received.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        RecordingServer server = new RecordingServer(ExampleActivity.API_KEY).start(0);
        Bundle manifestMetaData = new Bundle();
        manifestMetaData.putString(Server.SERVER_HOST_KEY, server.url());
        // The whole metadata bundle is replaced, so the server host is its only entry.
        RuntimeEnvironment.getApplication().getApplicationInfo().metaData = manifestMetaData;

        // setup() takes the activity through create, start and resume, so onCreate's setup and
        // start have run when this returns.
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        waitFor(() -> server.held().optJSONArray("records").length() > 0);
        // Advances the paused main looper's clock by two seconds, so delayed main-thread tasks due
        // in that window run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        tap(activity.getWindow(), activity.button);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Smartlook.pause();
        // Pause finishes the current record and uploads it, so a recordings entry can only appear
        // after this call.
        waitFor(() -> server.held().optJSONArray("recordings").length() > 0);
        server.stop();

        JSONObject held = server.held();
        System.out.println("\n== What the recording server received ==");
        System.out.println("visitors: " + held.get("visitors") + "\nsessions: " + held.get("sessions") + "\nrecords: " + held.get("records"));
        System.out.println("identity updates: " + held.get("updates"));
        JSONArray batches = held.getJSONArray("batches");
        for (int i = 0; i < batches.length(); i++) {
            JSONArray events = batches.getJSONObject(i).getJSONArray("events");
            StringBuilder names = new StringBuilder();
            for (int j = 0; j < events.length(); j++) {
                JSONObject event = events.getJSONObject(j);
                // Builds one line per batch as "name (type)" joined by ", ", so a batch of two
                // events prints "a (t1), b (t2)".
                names.append(j == 0 ? "" : ", ").append(event.getString("name")).append(" (").append(event.getString("type")).append(')');
            }
            System.out.println("event batch " + i + ": " + names);
        }
        // Only the first recording is printed.
        JSONObject recording = held.getJSONArray("recordings").getJSONObject(0);
        System.out.println("recording: " + recording.getInt("video_bytes") + " video bytes, record_data "
                + recording.getString("record_data") + ", query " + recording.get("query"));
    }

    /**
     * Sends a down and an up at the centre of the view's visible rect, both with the same time,
     * through the window's callback rather than straight to the view, the way a real touch enters
     * the window.
     */
    private static void tap(Window window, android.view.View view) {
        Rect frame = new Rect();
        view.getGlobalVisibleRect(frame);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, frame.centerX(), frame.centerY(), 0);
            window.getCallback().dispatchTouchEvent(event);
            // MotionEvent.obtain takes events from a shared pool, so each one is handed back after
            // dispatch.
            event.recycle();
        }
    }

    /**
     * Polls until the condition holds, failing after 15 seconds of wall-clock time; between polls
     * the main looper is idled and the thread sleeps 20 ms.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the server did not answer in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
