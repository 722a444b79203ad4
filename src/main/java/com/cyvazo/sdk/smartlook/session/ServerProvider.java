/*
 * Zero-argument Kotlin function returning the Server from ScreenInfo.BusinessDependencies.
 * RecordingUploader wraps INSTANCE in a lazy delegate, so the Server is looked up only when
 * getServer first supplies the serverHost query.
 */
package com.cyvazo.sdk.smartlook.session;

import com.cyvazo.sdk.smartlook.api.Server;
import com.cyvazo.sdk.smartlook.core.ScreenInfo;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ServerProvider extends Lambda<Server> implements Function0<Server> {
    public static final com.cyvazo.sdk.smartlook.session.ServerProvider INSTANCE = new com.cyvazo.sdk.smartlook.session.ServerProvider();

    ServerProvider() {
        super(0);
    }

    @Override
    public Server invoke() {
        return ScreenInfo.BusinessDependencies.getServer();
    }
}
