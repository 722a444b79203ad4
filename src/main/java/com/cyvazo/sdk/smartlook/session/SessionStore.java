package com.cyvazo.sdk.smartlook.session;

import com.cyvazo.sdk.smartlook.analytics.CacheHandler;
import com.cyvazo.sdk.smartlook.analytics.SessionHandler;
import com.cyvazo.sdk.smartlook.api.CheckResponse;
import com.cyvazo.sdk.smartlook.api.InitResponse;

import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * Chooses between the live session handler and the cache handler by the cached flag; both are
 * resolved lazily on first use.
 */
public abstract class SessionStore {
  protected final SessionHandler getSessionHandler() {
    return this.sessionHandler.getValue();
  }

  protected final CacheHandler getCacheHandler() {
    return this.cacheHandler.getValue();
  }

  public final CheckResponse getSessionInfo(boolean cached) {
    return cached ? this.getCacheHandler().getCheckResponse() : this.getSessionHandler().getCheckResponse();
  }

  public final InitResponse getSessionRecord(boolean cached, String recordKey) {
    return cached ? this.getCacheHandler().getInitResponse(recordKey) : this.getSessionHandler().getInitResponse(recordKey);
  }

  /**
   * With cached set, sessionName is ignored and the cache's single check response is returned;
   * otherwise the in-memory session of that name is read.
   */
  public final CheckResponse getMemoryCachedSessionInfo(boolean cached, String sessionName) {
    return cached ? this.getCacheHandler().getCheckResponse() : this.getSessionHandler().getMemoryCachedSession(sessionName).getCheckResponse();
  }

  /**
   * The cache path looks up by recordKey alone; sessionName only selects the in-memory session on
   * the live path.
   */
  public final InitResponse getSessionRecordForName(boolean cached, String recordKey, String sessionName) {
    return cached ? this.getCacheHandler().getInitResponse(recordKey) : this.getSessionHandler().getMemoryCachedSession(sessionName).getInitResponse(recordKey);
  }

  private final Lazy<SessionHandler> sessionHandler = LazyKt.lazy(SessionHandlerProvider.INSTANCE);
  private final Lazy<CacheHandler> cacheHandler = LazyKt.lazy(CacheHandlerProvider.INSTANCE);
}
