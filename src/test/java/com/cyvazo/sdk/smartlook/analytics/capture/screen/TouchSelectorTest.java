/*
 * Feeds synthetic touches through windows wrapped by WindowWrapperFactory and checks the results.
 * With recording running, a tap and a focus change on the coded activity land on disk as click and
 * focus events that name the views. Without recording, a Recorder listener sees a drag as a scroll
 * and a popup tap as a tap, while the popup's own touch interceptor still receives each event.
 */
package com.cyvazo.sdk.smartlook.analytics.capture.screen;

import static com.cyvazo.sdk.smartlook.TestSupport.API_KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvazo.sdk.smartlook.TestSupport;
import com.cyvazo.sdk.smartlook.analytics.event.Event;
import com.cyvazo.sdk.smartlook.analytics.model.Multitouch;
import com.cyvazo.sdk.smartlook.analytics.touch.TouchMonitor;
import com.cyvazo.sdk.smartlook.analytics.touch.WindowWrapperFactory;
import com.cyvazo.sdk.smartlook.stub.RecordingServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchSelectorTest {
    private RecordingServer server;

    @After
    public void stopServer() {
        // Only the first test starts a server, so the others leave this null.
        if (server != null) server.stop();
    }

    /**
     * Keeps taps and scrolls for the assertions and drops pointer down and up.
     */
    static class Recorder implements TouchMonitor.GestureListener {
        final List<Multitouch> taps = new ArrayList<>();
        final List<Multitouch> scrolls = new ArrayList<>();
        public void onPointerDown(Multitouch m) {}
        public void onPointerUp(Multitouch m) {}
        public void onTap(Multitouch m) { taps.add(m); }
        public void onScroll(Multitouch m) { scrolls.add(m); }
    }

    /**
     * Down time, event time and meta state are all 0; only action and position matter to these
     * tests.
     */
    private static MotionEvent ev(int action, float x, float y) {
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    /**
     * Wraps one window and installs the listener on it. The tests expect the returned value to be
     * 1 after startRecording and 0 in the tests that never call it.
     */
    private static int install(Object window, Recorder r) {
        return WindowWrapperFactory.instance.wrapWindows(List.of(window)).get(0).install(r, null);
    }

    @Test
    public void tapAndFocusThroughWrappedWindowTrackSelectors() throws Exception {
        server = new RecordingServer(API_KEY);
        TestSupport.ScreenActivity activity = TestSupport.startRecording(server).get();

        Window window = activity.getWindow();
        assertEquals(1, install(window, new Recorder()));

        Rect r = ViewUtils.getViewRect(activity.button);
        // Down and up at the button centre with no move, sent through the window's callback so the
        // installed wrapper sees them as one tap on the button.
        window.getCallback().dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, r.centerX(), r.centerY()));
        window.getCallback().dispatchTouchEvent(ev(MotionEvent.ACTION_UP, r.centerX(), r.centerY()));
        // Lets the button take focus, so moving focus on to the field yields a focus exit for
        // Button and a focus start for EditText.
        activity.button.setFocusableInTouchMode(true);
        activity.button.requestFocus();
        activity.field.requestFocus();

        // eventsOnDisk flushes the tracker on each call, so both the click and the focus events
        // are read back from disk.
        List<Event> clicks = TestSupport.eventsOnDisk("click");
        List<List<String>> focus = new ArrayList<>();
        for (String type : List.of("focus_exit", "focus_start")) {
            for (Event e : TestSupport.eventsOnDisk(type)) focus.add(List.of(type, e.getValue(), e.getScreenName()));
        }
        assertEquals(1, clicks.size());
        List<String> el = clicks.get(0).getElements();
        // Only the last three entries of the element path are compared; Math.max keeps subList
        // valid if the path is shorter than three.
        assertEquals(List.of("Button", "Button", "ScreenActivity"), el.subList(Math.max(0, el.size() - 3), el.size()));
        assertTrue(focus.contains(List.of("focus_exit", "Button", "ScreenActivity")));
        assertTrue(focus.contains(List.of("focus_start", "EditText", "ScreenActivity")));
    }

    @Test
    public void moveBeyondSlopIsScrollNotTap() {
        Window window = Robolectric.buildActivity(TestSupport.ScreenActivity.class).setup().get().getWindow();
        Recorder rec = new Recorder();
        assertEquals(0, install(window, rec));
        // The 20 px move from y 50 to y 70 is expected to exceed the touch slop, so the gesture
        // ends as a scroll with no tap.
        window.getCallback().dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 50, 50));
        window.getCallback().dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 50, 70));
        window.getCallback().dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 50, 70));
        assertTrue(rec.taps.isEmpty());
        assertEquals(false, rec.scrolls.isEmpty());
    }

    @Test
    public void popupInterceptorKeepsEventsAndTapIsDetected() {
        TestSupport.ScreenActivity activity = Robolectric.buildActivity(TestSupport.ScreenActivity.class).setup().get();
        PopupWindow popup = new PopupWindow(new TextView(activity), 200, 200);
        List<Integer> seen = new ArrayList<>();
        // The interceptor returns the result of List.add, which is true, so it reports each event
        // as handled; the test checks that wrapping still lets it see both actions.
        popup.setTouchInterceptor((v, e) -> seen.add(e.getActionMasked()));
        Recorder rec = new Recorder();
        // Installed before the popup is shown; idling after showAtLocation lets the popup's view
        // attach, so getRootView below reaches its top view.
        assertEquals(0, install(popup, rec));
        popup.showAtLocation(activity.layout, 0, 0, 0);
        TestSupport.idleMain();

        View decor = popup.getContentView().getRootView();
        // Both dispatches return true and one tap is recorded, so the listener detects the tap
        // while the app's interceptor keeps receiving its events.
        assertTrue(decor.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 10, 10)));
        assertTrue(decor.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 10, 10)));
        assertEquals(List.of(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), seen);
        assertEquals(1, rec.taps.size());
        assertTrue(rec.scrolls.isEmpty());
    }
}
