/*
 * Supplies the event tracker from ScreenInfo.BusinessDependencies as a no-argument function;
 * SmartlookCore's lazy tracker field invokes it once, on first use.
 */
package com.cyvazo.sdk.smartlook;

import com.cyvazo.sdk.smartlook.analytics.events.EventTracker;
import com.cyvazo.sdk.smartlook.core.ScreenInfo;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class TrackerProvider extends Lambda implements Function0 {
    public static final TrackerProvider instance = new TrackerProvider();

    TrackerProvider() {
        super(0);
    }

    public final EventTracker create() {
        return ScreenInfo.BusinessDependencies.getTracker();
    }

    @Override
    public final Object invoke() {
        // Delegates to create; the cast back to EventTracker happens in SmartlookCore.getTracker.
        return create();
    }
}
