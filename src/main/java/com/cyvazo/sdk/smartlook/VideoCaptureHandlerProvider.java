/*
 * Supplies the video capture handler from ScreenInfo.BusinessDependencies as a no-argument
 * function for SmartlookCore's lazy videoCaptureHandler field, deferring the lookup until that
 * field is first read.
 */
package com.cyvazo.sdk.smartlook;

import com.cyvazo.sdk.smartlook.analytics.video.handlers.VideoCaptureHandler;
import com.cyvazo.sdk.smartlook.core.ScreenInfo;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class VideoCaptureHandlerProvider extends Lambda implements Function0 {
    public static final VideoCaptureHandlerProvider instance = new VideoCaptureHandlerProvider();

    VideoCaptureHandlerProvider() {
        // Arity 0 marks invoke as taking no arguments.
        super(0);
    }

    public final VideoCaptureHandler create() {
        return ScreenInfo.BusinessDependencies.getVideoCaptureHandler();
    }

    @Override
    public final Object invoke() {
        return create();
    }
}
