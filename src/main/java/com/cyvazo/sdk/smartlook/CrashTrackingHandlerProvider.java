/*
 * Supplies the crash tracking handler from ScreenInfo.BusinessDependencies as a no-argument
 * function that SmartlookCore wraps in a lazy field, so the lookup waits until first access.
 */
package com.cyvazo.sdk.smartlook;

import com.cyvazo.sdk.smartlook.analytics.error.CrashTrackingHandler;
import com.cyvazo.sdk.smartlook.core.ScreenInfo;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class CrashTrackingHandlerProvider extends Lambda implements Function0 {
    /**
     * Single shared instance; the function has no fields and keeps no state.
     */
    public static final CrashTrackingHandlerProvider instance = new CrashTrackingHandlerProvider();

    CrashTrackingHandlerProvider() {
        super(0);
    }

    public final CrashTrackingHandler create() {
        return ScreenInfo.BusinessDependencies.getCrashTrackingHandler();
    }

    @Override
    public final Object invoke() {
        return create();
    }
}
