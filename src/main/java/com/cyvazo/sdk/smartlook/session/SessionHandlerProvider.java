/*
 * Supplies the shared session handler as a stateless zero-argument function; its single instance
 * feeds a lazy delegate, so the lookup runs on first access and not when the owner is built.
 */
package com.cyvazo.sdk.smartlook.session;

import com.cyvazo.sdk.smartlook.analytics.SessionHandler;
import com.cyvazo.sdk.smartlook.core.ScreenInfo;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class SessionHandlerProvider extends Lambda<SessionHandler> implements Function0<SessionHandler> {
  public static final SessionHandlerProvider INSTANCE;

  @Override
  public final SessionHandler invoke() {
    return ScreenInfo.BusinessDependencies.getSessionHandler();
  }

  static {
    INSTANCE = new SessionHandlerProvider();
  }

  SessionHandlerProvider() {
    super(0);
  }
}
