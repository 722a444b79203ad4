/*
 * Supplies the shared JsonConversionHandler from ScreenInfo.BusinessDependencies as a
 * zero-argument Kotlin function. RecordingUploader hands INSTANCE to LazyKt.lazy, so the handler
 * is fetched once, when record_data is first serialised.
 */
package com.cyvazo.sdk.smartlook.session;

import com.cyvazo.sdk.smartlook.core.ScreenInfo;
import com.cyvazo.sdk.smartlook.json.JsonConversionHandler;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class JsonConversionHandlerProvider extends Lambda<JsonConversionHandler> implements Function0<JsonConversionHandler> {
    public static final com.cyvazo.sdk.smartlook.session.JsonConversionHandlerProvider INSTANCE = new com.cyvazo.sdk.smartlook.session.JsonConversionHandlerProvider();

    JsonConversionHandlerProvider() {
        // Arity zero, matching Function0.
        super(0);
    }

    @Override
    public JsonConversionHandler invoke() {
        return ScreenInfo.BusinessDependencies.getJsonConversionHandler();
    }
}
