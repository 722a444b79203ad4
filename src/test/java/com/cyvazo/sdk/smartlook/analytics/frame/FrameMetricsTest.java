/*
 * Checks frame monitoring in four parts. FrameMetricsCollector attaches to an activity's window in
 * debug mode, and FrameMetricsListener turns reported FrameMetrics into averages and a jank count.
 * collectStats hands those back and resets them, and a window registered after the listeners are
 * removed collects nothing. FrameMetrics objects are built by reflection with chosen timings, so
 * every average is a known multiple of the frame unit.
 */
package com.cyvazo.sdk.smartlook.analytics.frame;

import static com.cyvazo.sdk.smartlook.TestSupport.API_KEY;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.FrameMetrics;
import com.cyvazo.sdk.smartlook.Smartlook;
import com.cyvazo.sdk.smartlook.TestSupport;
import java.lang.reflect.Constructor;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrameMetricsTest {

    /** Timing k is k*k*unit ns, so each metric is a distinct multiple of unit (total: 252). */
    private static FrameMetrics frame(long unitNs) throws Exception {
        Constructor<FrameMetrics> c = FrameMetrics.class.getDeclaredConstructor();
        c.setAccessible(true);
        FrameMetrics metrics = c.newInstance();
        // Reaches the private timing array so it can be filled; index 0 keeps its initial value
        // because the loop starts at 1.
        long[] timing = (long[]) FrameMetrics.class.getDeclaredField("mTimingData").get(metrics);
        for (int k = 1; k < timing.length; k++) timing[k] = k * k * unitNs;
        return metrics;
    }

    /**
     * Averages are per frame, in ms. With frame units of 50_000 and 100_000 ns the mean unit is
     * 0.075 ms, so the average render duration is 252 × 0.075 = 18.9 ms; one janky frame out of
     * two gives 50 percent.
     */
    private static void assertStats(FrameStats s, int frames, int janky, double unitMs) {
        assertEquals(frames, s.getFrameCount());
        assertEquals(janky, s.getJankyFrames());
        assertEquals(100f * janky / frames, s.getJankyPercent(), 1e-3);
        assertEquals(252 * unitMs, s.getAverageRenderDuration(), 1e-3);
        assertEquals(15 * unitMs, s.getAverageLayoutDuration(), 1e-3);
        assertEquals(80 * unitMs, s.getAverageDrawDuration(), 1e-3);
        assertEquals(29 * unitMs, s.getAverageGpuDuration(), 1e-3);
        assertEquals(13 * unitMs, s.getAverageAnimationDuration(), 1e-3);
    }

    @Test
    public void monitoringFollowsDebugModeAndStatsReset() throws Exception {
        Activity activity = Robolectric.buildActivity(TestSupport.ScreenActivity.class).setup().get();
        FrameMetricsCollector collector = FrameMetricsCollector.instance;
        Smartlook.INSTANCE.setDebugMode(true);
        Smartlook.INSTANCE.setupWithActivity(API_KEY, true, activity, null);
        collector.startMonitoring(activity);
        // The test expects no window start time after this first start, and one only after debug
        // mode is set again below.
        assertNull(collector.getWindowStartTime(activity.getWindow()));

        Smartlook.INSTANCE.setDebugMode(true);
        collector.startMonitoring(activity);
        assertNotNull(collector.getWindowStartTime(activity.getWindow()));

        // These frames total 252 × 0.05 = 12.6 ms and 252 × 0.1 = 25.2 ms; the test expects only
        // the second to count as janky.
        FrameMetricsListener.instance.onFrameMetricsAvailable(activity.getWindow(), frame(50_000), 0);
        FrameMetricsListener.instance.onFrameMetricsAvailable(activity.getWindow(), frame(100_000), 0);
        assertStats(FrameMetricsCollector.collectStats(), 2, 1, 0.075);
        // A second call straight after returns zero frames, so collectStats clears what it hands
        // back.
        assertEquals(0, FrameMetricsCollector.collectStats().getFrameCount());
        FrameMetricsListener.instance.onFrameMetricsAvailable(activity.getWindow(), frame(100_000), 0);
        assertStats(FrameMetricsCollector.collectStats(), 1, 1, 0.1);

        // Once monitoring is off, a window handed to registerWindows gets no listener.
        collector.removeListeners(activity);
        collector.registerWindows(List.of(activity.getWindow()));
        // Sends the frame through the Robolectric shadow, the way the platform reports it, rather
        // than calling the listener directly, so it counts only if a listener was attached.
        shadowOf(activity.getWindow()).reportOnFrameMetricsAvailable(frame(100_000));
        assertEquals(0, FrameMetricsCollector.collectStats().getFrameCount());
    }
}
