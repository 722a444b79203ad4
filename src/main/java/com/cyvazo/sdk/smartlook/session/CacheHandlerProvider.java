/*
 * Supplies the shared cache handler on demand as a stateless zero-argument function; its single
 * instance backs a lazy delegate, so the handler is looked up on first use.
 */
package com.cyvazo.sdk.smartlook.session;

import com.cyvazo.sdk.smartlook.analytics.CacheHandler;
import com.cyvazo.sdk.smartlook.core.ScreenInfo;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class CacheHandlerProvider extends Lambda<CacheHandler> implements Function0<CacheHandler> {
  public static final CacheHandlerProvider INSTANCE;

  @Override
  public final CacheHandler invoke() {
    return ScreenInfo.BusinessDependencies.getCacheHandler();
  }

  static {
    INSTANCE = new CacheHandlerProvider();
  }

  CacheHandlerProvider() {
    super(0);
  }
}
