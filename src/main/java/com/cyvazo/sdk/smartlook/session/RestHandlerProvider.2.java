package com.cyvazo.sdk.smartlook.session;

import com.cyvazo.sdk.smartlook.api.RestHandler;
import com.cyvazo.sdk.smartlook.di.ComponentProvider;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Lazy initializer that fetches the REST handler when the uploader first needs it, not at
 * construction.
 */
final class RestHandlerProvider extends Lambda implements Function0<RestHandler> {
    public static final com.cyvazo.sdk.smartlook.session.RestHandlerProvider INSTANCE = new com.cyvazo.sdk.smartlook.session.RestHandlerProvider();

    RestHandlerProvider() {
        super(0);
    }

    @Override
    public RestHandler invoke() {
        return ComponentProvider.Modules.restHandler();
    }
}
