/*
 * Zero-argument Kotlin function returning the SessionSyncManager held by
 * ScreenInfo.BusinessDependencies. RecordingUploader wraps INSTANCE in LazyKt.lazy, so the lookup
 * runs once, on the first getSessionSyncManager call.
 */
package com.cyvazo.sdk.smartlook.session;

import com.cyvazo.sdk.smartlook.core.ScreenInfo;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class RecorderApiHandlerProvider extends Lambda<SessionSyncManager> implements Function0<SessionSyncManager> {
    public static final com.cyvazo.sdk.smartlook.session.RecorderApiHandlerProvider INSTANCE = new com.cyvazo.sdk.smartlook.session.RecorderApiHandlerProvider();

    RecorderApiHandlerProvider() {
        super(0);
    }

    @Override
    public SessionSyncManager invoke() {
        return ScreenInfo.BusinessDependencies.getSessionSyncManager();
    }
}
