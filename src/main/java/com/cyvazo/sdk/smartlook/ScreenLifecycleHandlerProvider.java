/*
 * Supplies the screen lifecycle handler from ScreenInfo.BusinessDependencies as a no-argument
 * function; SmartlookCore passes the shared instance to LazyKt.lazy, which calls invoke once on
 * first access.
 */
package com.cyvazo.sdk.smartlook;

import com.cyvazo.sdk.smartlook.analytics.video.handlers.ScreenLifecycleHandler;
import com.cyvazo.sdk.smartlook.core.ScreenInfo;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ScreenLifecycleHandlerProvider extends Lambda implements Function0 {
    public static final ScreenLifecycleHandlerProvider instance = new ScreenLifecycleHandlerProvider();

    ScreenLifecycleHandlerProvider() {
        super(0);
    }

    public final ScreenLifecycleHandler create() {
        return ScreenInfo.BusinessDependencies.getScreenLifecycleHandler();
    }

    @Override
    public final Object invoke() {
        // Returns the handler as Object to fit the untyped Function0 signature.
        return create();
    }
}
