/*
 * Supplies the session handler from ScreenInfo.BusinessDependencies as a no-argument function that
 * SmartlookCore's lazy sessionHandler field calls on first access.
 */
package com.cyvazo.sdk.smartlook;

import com.cyvazo.sdk.smartlook.analytics.SessionHandler;
import com.cyvazo.sdk.smartlook.core.ScreenInfo;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class SessionHandlerProvider extends Lambda implements Function0 {
    public static final SessionHandlerProvider instance = new SessionHandlerProvider();

    SessionHandlerProvider() {
        super(0);
    }

    public final SessionHandler create() {
        // Each call reads the dependency holder again; caching is left to the Lazy wrapper.
        return ScreenInfo.BusinessDependencies.getSessionHandler();
    }

    @Override
    public final Object invoke() {
        return create();
    }
}
