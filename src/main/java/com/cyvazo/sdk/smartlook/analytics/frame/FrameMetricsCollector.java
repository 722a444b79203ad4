/*
 * Collects per-frame rendering metrics from Android windows and sums them in static totals until
 * collectStats turns them into averages and resets them. startMonitoring creates two weak maps and
 * attaches the shared FrameMetricsListener to the activity's window. registerWindows attaches it
 * to further windows, and on each frame the listener feeds recordFrame and refreshes that window's
 * entry in windowStartTimes. removeListeners detaches every tracked window and nulls both maps,
 * which stops later registration. Monitoring starts only on Android N or later with the feature
 * gate enabled.
 */
package com.cyvazo.sdk.smartlook.analytics.frame;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.FrameMetrics;
import android.view.Window;
import android.view.Window.OnFrameMetricsAvailableListener;

import com.cyvazo.sdk.smartlook.SdkCore;
import com.cyvazo.sdk.smartlook.util.FeatureGate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import kotlin.jvm.internal.Intrinsics;

public final class FrameMetricsCollector {
    public static final FrameMetricsCollector instance = new FrameMetricsCollector();
    
    /**
     * Running totals since the last reset, shared by all windows; the durations are in
     * milliseconds.
     */
    private static int totalFrames;
    private static int jankyFrames;
    private static float totalRenderDuration;
    private static float totalLayoutDuration;
    private static float totalDrawDuration;
    private static float totalGpuDuration;
    private static float totalAnimationDuration;
    
    /**
     * Null while monitoring is off. Weak keys let a discarded window drop out without explicit
     * removal.
     */
    private static WeakHashMap<Window, OnFrameMetricsAvailableListener> frameListeners;
    /**
     * Holds each window's registration time, which is then replaced by the time of its latest
     * frame.
     */
    private static WeakHashMap<Window, Long> windowStartTimes;
    
    private FrameMetricsCollector() {
    }
    
    // Entry points for the frame listener to reach the private recording methods.
    public static final void accessRecordFrame(FrameMetricsCollector collector, FrameMetrics frameMetrics) {
        collector.recordFrame(frameMetrics);
    }
    
    public static final void accessRecordStartTime(FrameMetricsCollector collector, Window window) {
        collector.recordStartTime(window);
    }
    
    @TargetApi(Build.VERSION_CODES.N)
    private final void addFrameListener(Window window) {
        // The same singleton listener serves every window.
        OnFrameMetricsAvailableListener listener = createFrameListener();
        // The time is stamped before attaching, so the window has a time even if attaching fails.
        recordStartTime(window);
        try {
            // Callbacks are posted to the main thread's handler. If adding throws, the window is
            // not put in frameListeners, so a later registerWindows call tries it again.
            window.addOnFrameMetricsAvailableListener(listener,
                    new Handler(Looper.getMainLooper()));
            WeakHashMap<Window, OnFrameMetricsAvailableListener> listeners = frameListeners;
            if (listeners != null) {
                listeners.put(window, listener);
            }
        } catch (Exception e) {
        }
    }
    
    @TargetApi(Build.VERSION_CODES.N)
    private final OnFrameMetricsAvailableListener createFrameListener() {
        return FrameMetricsListener.instance;
    }
    
    /**
     * Detaches every tracked window, this activity's and the others registered with it, then drops
     * all tracking.
     */
    public final void removeListeners(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && FeatureGate.INSTANCE.isEnabled(SdkCore.INSTANCE.getConfiguration())) {
            WeakHashMap<Window, OnFrameMetricsAvailableListener> listeners = frameListeners;
            if (listeners != null) {
                for (Map.Entry<Window, OnFrameMetricsAvailableListener> entry : listeners.entrySet()) {
                    try {
                        entry.getKey().removeOnFrameMetricsAvailableListener(entry.getValue());
                    } catch (Exception e) {
                    }
                }
            }
            frameListeners = null;
            windowStartTimes = null;
        }
    }
    
    /**
     * Does nothing while monitoring is off.
     */
    private final void recordStartTime(Window window) {
        WeakHashMap<Window, Long> startTimes = windowStartTimes;
        if (startTimes != null) {
            startTimes.put(window, System.currentTimeMillis());
        }
    }
    
    /**
     * Returns null for a null window, for an untracked window, or while monitoring is off.
     */
    public final Long getWindowStartTime(Window window) {
        if (window == null) {
            return null;
        }
        WeakHashMap<Window, Long> startTimes = windowStartTimes;
        if (startTimes != null) {
            return startTimes.get(window);
        }
        return null;
    }
    
    public final void startMonitoring(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && FeatureGate.INSTANCE.isEnabled(SdkCore.INSTANCE.getConfiguration())) {
            // Each call replaces both maps, so only windows registered from here on are tracked.
            frameListeners = new WeakHashMap<>();
            windowStartTimes = new WeakHashMap<>();
            OnFrameMetricsAvailableListener listener = createFrameListener();
            Window window = activity.getWindow();
            Intrinsics.checkExpressionValueIsNotNull(window, "activity.window");
            recordStartTime(window);
            try {
                // new Handler() binds to the calling thread's looper. On a thread without one the
                // constructor throws, and the catch leaves the window unregistered.
                activity.getWindow().addOnFrameMetricsAvailableListener(listener, new Handler());
                WeakHashMap<Window, OnFrameMetricsAvailableListener> listeners = frameListeners;
                if (listeners != null) {
                    listeners.put(activity.getWindow(), listener);
                }
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Zeroes only the totals; tracked windows and their start times stay.
     */
    public final void reset() {
        totalFrames = 0;
        jankyFrames = 0;
        totalRenderDuration = 0.0f;
        totalLayoutDuration = 0.0f;
        totalDrawDuration = 0.0f;
        totalGpuDuration = 0.0f;
        totalAnimationDuration = 0.0f;
    }
    
    public final void removeFrameListener(Window window) {
        // Acts only on windows still in frameListeners, and does not check the feature gate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            WeakHashMap<Window, OnFrameMetricsAvailableListener> listeners = frameListeners;
            OnFrameMetricsAvailableListener listener = listeners != null ? listeners.remove(window) : null;
            if (listener != null) {
                try {
                    window.removeOnFrameMetricsAvailableListener(listener);
                } catch (Exception e) {
                }
            }
        }
    }
    
    public final FrameStats snapshot() {
        // Each sum is divided by the frame count: 120 frames with 6 janky give 5.0 percent, and
        // 2,400 ms of render time gives 20 ms. With no frames, float 0/0 yields NaN for the
        // percent and every average rather than an exception.
        return new FrameStats(totalFrames, jankyFrames, 100.0f * ((float) jankyFrames / totalFrames), totalRenderDuration / totalFrames, totalLayoutDuration / totalFrames, totalDrawDuration / totalFrames, totalGpuDuration / totalFrames, totalAnimationDuration / totalFrames);
    }
    
    /**
     * Skips entries that are not windows, and windows that already have a listener, so no window
     * is registered twice. While monitoring is off (the maps are null) no window is registered.
     */
    public final void registerWindows(List<Object> windows) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            List<Window> windowList = new ArrayList<>();
            for (Object item : windows) {
                Window window = item instanceof Window ? (Window) item : null;
                if (window != null) {
                    windowList.add(window);
                }
            }
            List<Window> unregisteredWindows = new ArrayList<>();
            for (Window window : windowList) {
                WeakHashMap<Window, OnFrameMetricsAvailableListener> listeners = frameListeners;
                if (listeners != null && listeners.get(window) == null) {
                    unregisteredWindows.add(window);
                }
            }
            for (Window window : unregisteredWindows) {
                instance.addFrameListener(window);
            }
        }
    }
    
    public static final FrameStats collectStats() {
        // Takes the snapshot and then resets, so each call covers the frames recorded since the
        // previous call.
        FrameStats snapshot = instance.snapshot();
        instance.reset();
        return snapshot;
    }
    
    /**
     * TOTAL_DURATION is compared against 17 ms to count a frame as janky; all the sums are in
     * milliseconds.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private final void recordFrame(FrameMetrics frameMetrics) {
        totalFrames++;
        float renderMetric = getMetricMs(frameMetrics, FrameMetrics.TOTAL_DURATION);
        // A 20 ms frame counts as janky, while a 16 ms frame or one of exactly 17 ms does not.
        if (renderMetric > 17.0f) {
            jankyFrames++;
        }
        totalRenderDuration += renderMetric;
        totalLayoutDuration += getMetricMs(frameMetrics, FrameMetrics.LAYOUT_MEASURE_DURATION);
        totalDrawDuration += getMetricMs(frameMetrics, FrameMetrics.DRAW_DURATION);
        totalGpuDuration += getMetricMs(frameMetrics, FrameMetrics.COMMAND_ISSUE_DURATION);
        totalAnimationDuration += getMetricMs(frameMetrics, FrameMetrics.ANIMATION_DURATION);
    }
    
    // Converts a frame metric from nanoseconds to milliseconds.
    @TargetApi(Build.VERSION_CODES.N)
    private final float getMetricMs(FrameMetrics frameMetrics, int index) {
        // Multiplying by 1e-6 maps 16,666,667 ns to about 16.67 ms.
        return (float) (frameMetrics.getMetric(index) * 1e-06d);
    }
}
