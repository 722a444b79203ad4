/*
 * Records the outcome of an intercepted exchange by wrapping its start time, end time, status and
 * data in an InterceptedEvent. The event goes first to the session handler and then to the event
 * tracker. Both collaborators come from ScreenInfo.BusinessDependencies and are fetched lazily on
 * first use, not at construction, so an InterceptorTracker can be built before they are needed.
 * trackSuccess and trackError differ only in the status string, "ok" or "error".
 */
package com.cyvazo.sdk.smartlook.interceptors.tracking;

import com.cyvazo.sdk.smartlook.analytics.SessionHandler;
import com.cyvazo.sdk.smartlook.analytics.events.EventTracker;
import com.cyvazo.sdk.smartlook.core.ScreenInfo;
import com.cyvazo.sdk.smartlook.interceptors.data.InterceptedData;
import com.cyvazo.sdk.smartlook.interceptors.headers.InterceptedEvent;
import com.cyvazo.sdk.smartlook.util.LogFormatter;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class InterceptorTracker {

    /**
     * Kotlin property references for the two lazily delegated properties, index 0 for
     * sessionHandler and 1 for tracker; no method of this class reads them.
     */
    static final KProperty[] delegatedProperties;

    public static final Companion Companion;

    static {
        KProperty[] properties = new KProperty[2];
        PropertyReference1Impl sessionHandlerProperty = new PropertyReference1Impl(
                Reflection.getOrCreateKotlinClass(InterceptorTracker.class), "sessionHandler",
                "getSessionHandler()Lcom/cyvazo/sdk/smartlook/analytics/SessionHandler;");
        Reflection.property1(sessionHandlerProperty);
        properties[0] = sessionHandlerProperty;
        PropertyReference1Impl trackerProperty = new PropertyReference1Impl(
                Reflection.getOrCreateKotlinClass(InterceptorTracker.class), "tracker",
                "getTracker()Lcom/cyvazo/sdk/smartlook/analytics/event/TrackingHandler;");
        Reflection.property1(trackerProperty);
        properties[1] = trackerProperty;
        delegatedProperties = properties;
        Companion = new Companion(null);
    }

    /**
     * LazyKt.lazy runs the provider once, on the first getSessionHandler call, and caches the
     * result for later calls.
     */
    private final Lazy sessionHandler$delegate = LazyKt.lazy(SessionHandlerProvider.instance);

    private final Lazy tracker$delegate = LazyKt.lazy(TrackerProvider.instance);

    /**
     * Log tag, the simple class name "InterceptorTracker".
     */
    private static final String tag = InterceptorTracker.class.getSimpleName();

    public InterceptorTracker() {
    }

    public final SessionHandler getSessionHandler() {
        return (SessionHandler) sessionHandler$delegate.getValue();
    }

    public final EventTracker getTracker() {
        return (EventTracker) tracker$delegate.getValue();
    }

    public final void trackSuccess(long startTime, long endTime, InterceptedData interceptedData) {
        track(startTime, endTime, "ok", interceptedData);
    }

    public final void trackError(long startTime, long endTime, InterceptedData interceptedData) {
        track(startTime, endTime, "error", interceptedData);
    }

    private final void track(long startTime, long endTime, String status, InterceptedData interceptedData) {
        InterceptedEvent interceptedEvent = new InterceptedEvent(startTime, endTime, status, interceptedData);
        // The session handler is called outside the try block, so an exception there propagates to
        // the caller and the tracker is not reached.
        getSessionHandler().handleInterceptedEvent(interceptedEvent);
        try {
            // Failures of the tracker are logged under the tag with level -1 and swallowed, so the
            // caller never sees them.
            getTracker().trackInterceptedEvent(interceptedEvent);
        } catch (Exception e) {
            LogFormatter.log(-1, tag, e);
        }
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Zero-argument factory handed to lazy; one shared instance serves every InterceptorTracker,
     * though each tracker caches its own result.
     */
    static final class SessionHandlerProvider extends Lambda<SessionHandler> implements Function0<SessionHandler> {
        public static final SessionHandlerProvider instance = new SessionHandlerProvider();

        SessionHandlerProvider() {
            super(0);
        }

        public final SessionHandler createSessionHandler() {
            return ScreenInfo.BusinessDependencies.getSessionHandler();
        }

        @Override
        public final SessionHandler invoke() {
            return createSessionHandler();
        }
    }

    /**
     * Same pattern as SessionHandlerProvider, for the event tracker.
     */
    static final class TrackerProvider extends Lambda<EventTracker> implements Function0<EventTracker> {
        public static final TrackerProvider instance = new TrackerProvider();

        TrackerProvider() {
            super(0);
        }

        public final EventTracker createTracker() {
            return ScreenInfo.BusinessDependencies.getTracker();
        }

        @Override
        public final EventTracker invoke() {
            return createTracker();
        }
    }
}
