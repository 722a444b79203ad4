package com.cyvazo.sdk.smartlook;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvazo.sdk.smartlook.analytics.event.Event;
import com.cyvazo.sdk.smartlook.api.Server;
import com.cyvazo.sdk.smartlook.core.ScreenInfo;
import com.cyvazo.sdk.smartlook.stub.RecordingServer;
import com.cyvazo.sdk.smartlook.util.SdkStateHelper;

import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Shared pieces of the tests: the stub server pointed at by the app's setting, a tiny activity,
 * and waiting for background work while the main looper runs.
 */
public final class TestSupport {
    public static final String API_KEY = "test-key";

    private TestSupport() {
    }

    /**
     * Starts the stub on a free port and gives its address to the SDK the way an app does.
     */
    public static RecordingServer startServer(RecordingServer server) throws IOException {
        // Port 0 lets the stub take a free port, so runs do not clash.
        server.start(0);
        Bundle metaData = new Bundle();
        metaData.putString(Server.SERVER_HOST_KEY, server.url());
        // This replaces the whole metaData bundle, so the host key is the only entry the SDK reads
        // from it.
        RuntimeEnvironment.getApplication().getApplicationInfo().metaData = metaData;
        return server;
    }

    /**
     * Starts the stub, a resumed ScreenActivity and the SDK (setup and start) as an app does, and
     * waits until the first record has its init response.
     */
    public static ActivityController<ScreenActivity> startRecording(RecordingServer server) throws Exception {
        startServer(server);
        ActivityController<ScreenActivity> controller = Robolectric.buildActivity(ScreenActivity.class).setup();
        Smartlook.INSTANCE.setupAndStart(API_KEY, true, null);
        // Record "0" is the first record. Tests that upload or read session state need its init
        // response from the server first.
        waitFor("the first record's init", () -> ScreenInfo.BusinessDependencies.getSessionHandler().getInitResponse("0") != null);
        return controller;
    }

    /**
     * Writes the tracked events to disk without uploading them and reads back the session's events
     * of the given type.
     */
    public static List<Event> eventsOnDisk(String type) {
        // The session name is read once so the flush and the read use the same session folder.
        String session = ScreenInfo.BusinessDependencies.getSessionHandler().getSessionName();
        ScreenInfo.BusinessDependencies.getTracker().flush(false, true, session);
        return SdkStateHelper.readEvents(SdkStateHelper.getEventsFolder(true, false, session))
                .stream().filter(event -> type.equals(event.getType())).collect(Collectors.toList());
    }

    public static void idleMain() {
        // Runs the tasks already due on the main looper. Tasks scheduled for later stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds; fails after ten seconds.
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            // The looper is idled before each check because the SDK posts work to the main looper,
            // and that work runs only here. The deadline is checked only after a failed check, so
            // the wait lasts about 10 s plus one poll.
            idleMain();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    /**
     * An activity with a text, a field and a button, built in code.
     */
    public static class ScreenActivity extends Activity {
        public LinearLayout layout;
        public TextView label;
        public EditText field;
        public Button button;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            label = new TextView(this);
            label.setText("Hello");
            field = new EditText(this);
            button = new Button(this);
            button.setText("Go");
            // Each child spans the full width (-1) and is 80 px tall. Stacked vertically, they
            // take 0–80, 80–160 and 160–240 within the layout.
            layout.addView(label, new LinearLayout.LayoutParams(-1, 80));
            layout.addView(field, new LinearLayout.LayoutParams(-1, 80));
            layout.addView(button, new LinearLayout.LayoutParams(-1, 80));
            setContentView(layout);
        }
    }
}
