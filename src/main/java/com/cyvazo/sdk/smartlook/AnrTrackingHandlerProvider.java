/*
 * Supplies the shared ANR tracking handler from ScreenInfo.BusinessDependencies as a no-argument
 * function, so SmartlookCore can fetch it lazily on first use.
 */
package com.cyvazo.sdk.smartlook;

import com.cyvazo.sdk.smartlook.analytics.error.ANRTrackingHandler;
import com.cyvazo.sdk.smartlook.core.ScreenInfo;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class AnrTrackingHandlerProvider extends Lambda implements Function0 {
    public static final AnrTrackingHandlerProvider instance = new AnrTrackingHandlerProvider();

    AnrTrackingHandlerProvider() {
        // Arity 0 matches Function0: invoke takes no arguments.
        super(0);
    }

    public final ANRTrackingHandler create() {
        return ScreenInfo.BusinessDependencies.getAnrTrackingHandler();
    }

    @Override
    public final Object invoke() {
        return create();
    }
}
