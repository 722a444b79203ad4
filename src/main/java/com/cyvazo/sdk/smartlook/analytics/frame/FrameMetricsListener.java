/*
 * Forwards each frame's metrics, from any window it is attached to, to the shared
 * FrameMetricsCollector singleton.
 */
package com.cyvazo.sdk.smartlook.analytics.frame;

import android.view.FrameMetrics;
import android.view.Window;

import kotlin.jvm.internal.Intrinsics;

final class FrameMetricsListener implements Window.OnFrameMetricsAvailableListener {
    public static final FrameMetricsListener instance = new FrameMetricsListener();
    
    FrameMetricsListener() {
    }
    
    @Override
    public final void onFrameMetricsAvailable(Window window, FrameMetrics frameMetrics, int dropCountSinceLastInvocation) {
        // Records a copy of the metrics, then restamps the window, so its stored time becomes the
        // time of its latest frame.
        FrameMetricsCollector.accessRecordFrame(FrameMetricsCollector.instance, new FrameMetrics(frameMetrics));
        FrameMetricsCollector frameMetricsCollector = FrameMetricsCollector.instance;
        Intrinsics.checkExpressionValueIsNotNull(window, "window");
        FrameMetricsCollector.accessRecordStartTime(frameMetricsCollector, window);
    }
}
