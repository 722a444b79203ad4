/*
 * Supplies the shared REST handler as a stateless zero-argument function; its one instance backs a
 * lazy delegate, so the handler is fetched only when first needed.
 */
package com.cyvazo.sdk.smartlook.session;

import com.cyvazo.sdk.smartlook.api.RestHandler;
import com.cyvazo.sdk.smartlook.core.ScreenInfo;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class RestHandlerProvider extends Lambda<RestHandler> implements Function0<RestHandler> {
  public static final RestHandlerProvider INSTANCE;

  @Override
  public final RestHandler invoke() {
    return ScreenInfo.BusinessDependencies.getRestHandler();
  }

  static {
    INSTANCE = new RestHandlerProvider();
  }

  RestHandlerProvider() {
    super(0);
  }
}
