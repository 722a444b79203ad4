/*
 * Drives the session handshake with the backend in two steps: a check call, then an init call that
 * obtains record and session ids. The check response is saved to preferences and to either the
 * cache handler (cached) or the live session handler. The cached flag chosen at the start is
 * carried through every callback, so both steps write to the same store. Failed or incomplete
 * responses fall back in one of two ways: on the cached path at once through the cache handler,
 * and on the live path through a task posted four seconds later that rechecks the session is still
 * open. Settings and update requests are sent separately, each gated by preference flags that its
 * callback sets or clears.
 */
package com.cyvazo.sdk.smartlook.session;

import android.os.Handler;

import com.cyvazo.sdk.smartlook.analytics.SessionState;
import com.cyvazo.sdk.smartlook.analytics.video.config.SamplingConfig;
import com.cyvazo.sdk.smartlook.api.RestCallback;
import com.cyvazo.sdk.smartlook.api.RestHandler;
import com.cyvazo.sdk.smartlook.api.request.params.QueryParam;
import com.cyvazo.sdk.smartlook.api.CheckRequest;
import com.cyvazo.sdk.smartlook.api.CheckResponse;
import com.cyvazo.sdk.smartlook.api.InitRequest;
import com.cyvazo.sdk.smartlook.api.InitResponse;
import com.cyvazo.sdk.smartlook.api.model.SettingsRequest;
import com.cyvazo.sdk.smartlook.api.UpdateRequest;
import com.cyvazo.sdk.smartlook.util.Logger;
import com.cyvazo.sdk.smartlook.util.SdkPreferences;

import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class SessionSyncManager extends SessionStore {
  private static final String tag;

  private final RestHandler getRestHandler() {
    return this.restHandler.getValue();
  }

  /**
   * Builds the check request from the stored visitor id, API key, session name and SDK version.
   * The response then decides whether the session is only cached, retried through the fallback, or
   * stored and followed by init.
   */
  public final void startSession(final boolean cached) {
    String vid = SdkPreferences.getVisitorId();
    String apiKey = SdkPreferences.getApiKey();
    String sessionName = SdkPreferences.getSessionName();
    String sdkVersion = SdkPreferences.getSdkVersion();
    CheckRequest request = new CheckRequest(apiKey, vid, sessionName, sdkVersion);
    getRestHandler().check(request, new RestCallback(new RestCallback.Listener<CheckResponse>() {
      @Override
      public void onSuccess(CheckResponse response) {
        // A response with no visitor id and recording not allowed is saved without starting init.
        // With no visitor id but recording allowed, it is treated as a failure. Any response
        // carrying a visitor id is stored and leads on to sync.
        if (response.getVid() == null && !response.isRecordingAllowed()) {
          cacheSessionData(response, cached);
        } else if (response.getVid() == null) {
          handleRestFallback(cached);
        } else {
          storeSessionData(cached, response);
        }

      }

      @Override
      public void onFailure() {
        handleRestFallback(cached);
      }
    }));
  }

  /**
   * "0" is the record key later handed to the fallback if init returns without rid or sid.
   */
  public final void syncSession(boolean cached) {
    this.syncSessionWithId(cached, "0");
  }

  public final void syncSessionWithId(final boolean cached, final String recordKey) {
    final Pair<InitRequest, List<QueryParam>> initRequest = this.buildInitRequest(cached);
    // When buildInitRequest returns null, because there is no check response yet or no API key, no
    // request is sent and neither callback nor fallback runs.
    if (initRequest != null) {
      this.getRestHandler().init(initRequest.getFirst(), initRequest.getSecond(), new RestCallback(new RestCallback.Listener<InitResponse>() {
        @Override
        public void onSuccess(InitResponse response) {
          // Both rid and sid are required; a missing one takes the init fallback, which retries
          // with this recordKey.
          if (response.getRid() == null || response.getSid() == null) {
            handleInitFallback(cached, recordKey);
          } else {
            // The sid that was sent with the request, compared against the one the server returned
            QueryParam sidParam = null;
            for (QueryParam param : initRequest.getSecond()) {
              if (Intrinsics.areEqual(param.getName(), "sid")) {
                sidParam = param;
                break;
              }
            }
            // buildInitRequest always adds a sid param, so lastSid is "" rather than null when no
            // local sid was known, and a fresh session therefore logs a mismatch in
            // verifySidAndStore.
            String lastSid = sidParam != null ? sidParam.getValue() : null;
            verifySidAndStore(cached, recordKey, response, lastSid);
          }
        }

        @Override
        public void onFailure() {
          // A transport failure uses the check fallback, which retries with "0" rather than this
          // recordKey.
          handleRestFallback(cached);
        }

      }));
    }
  }

  /**
   * The cached path falls back at once through the cache handler. The live path posts a delayed
   * retry only while a current session exists and is not closed; otherwise nothing happens.
   */
  private final void handleRestFallback(boolean cached) {
    Logger.d(-1, tag, "Check rest call failed and trying to fallback!");
    if (cached) {
      this.getCacheHandler().fallback();
    } else if (this.getSessionHandler().getCurrentSession() != null && !this.getSessionHandler().isSessionClosed()) {
      this.scheduleTask(this.createFallbackTask());
    }

  }

  /**
   * Returns null when the chosen store has no check response or there is no API key. The local sid
   * comes from the cache handler on the cached path; on the live path it comes from the session
   * handler, then from the persisted init response. Example: live path, handler sid null, stored
   * init sid "abc" gives lookup=find, sid=abc; with nothing stored, sid="".
   */
  private final Pair<InitRequest, List<QueryParam>> buildInitRequest(boolean cached) {
    CheckResponse checkResponse = this.getSessionInfo(cached);
    if (checkResponse == null) {
      return null;
    }
    else {
      String localSessionId;
      if (cached) {
        localSessionId = this.getCacheHandler().getLastSid();
      } else {
        localSessionId = this.getSessionHandler().getLastSid();
        if (localSessionId == null) {
          InitResponse initResponse = SdkPreferences.getInitResponse();
          localSessionId = initResponse != null ? initResponse.getSid() : null;
        }
      }

      String vid = SdkPreferences.getVisitorId();
      String apiKey = SdkPreferences.getApiKey();
      if (apiKey == null) {
        return null;
      }
      else {
        CheckResponse.RecordingSettings recording = checkResponse.getRecording();
        // writerHost stays null when the check response has no recording settings, and it is
        // passed to the request as is.
        String writerHost = recording != null ? recording.getWriterHost() : null;
        InitRequest initRequest = new InitRequest(apiKey, vid, writerHost);
        List<QueryParam> queryParams = CollectionsKt.listOf(new QueryParam("lookup", "find"), new QueryParam("sid", localSessionId == null ? "" : localSessionId));
        return new Pair<>(initRequest, queryParams);
      }
    }
  }

  private final Runnable createFallbackTask() {
    return new Runnable() {
      @Override
      public final void run() {
        // The open-session check is repeated when the task runs, because the session may close
        // during the delay.
        if (getSessionHandler().getCurrentSession() != null && !getSessionHandler().isSessionClosed()) {
          getSessionHandler().fallback("0");
        }

      }
    };
  }

  // Returns true when the settings request must be skipped.
  private final boolean shouldSkipSettings() {
    // Worked cases: an empty key gives true; key and name set with settings already loaded gives
    // true; not loaded with consent api true gives false, so the request is sent; not loaded with
    // consent null or api false gives true.
    CharSequence apiKey = SdkPreferences.getApiKey();
    if (apiKey == null || apiKey.length() == 0) {
      return true;
    } else {
      CharSequence sessionName = SdkPreferences.getSessionName();
      if (sessionName == null || sessionName.length() == 0) {
        return true;
      } else if (!SdkPreferences.isSettingsLoaded()) {
        CheckResponse.Consent consent = SdkPreferences.getConsent();
        return !(consent != null && consent.getApi());
      } else {
        return true;
      }
    }
  }

  /**
   * An update is sent only when one is pending and the current session has a check response.
   * Success clears the pending flag through SyncCallback; failure leaves it set for a later call.
   */
  public final void sendCurrentSession() {
    SessionState session = this.getSessionHandler().getCurrentSession();
    if (!this.shouldSkipUpdate(session)) {
      UpdateRequest updateRequest = this.buildUpdateRequest(session);
      if (updateRequest != null) {
        this.getRestHandler().update(updateRequest, new RestCallback(new SyncCallback()));
      }
    }

  }

  /**
   * Returns null, so nothing is sent, when either the session id or the check response's visitor
   * id is null or empty. The user id and identity properties are read from preferences at call
   * time.
   */
  private final UpdateRequest buildUpdateRequest(SessionState session) {
    String sessionId = session.getSessionId();
    String vid = session.getCheckResponse().getVid();
    if (sessionId == null || sessionId.length() == 0) {
      return null;
    } else if (vid == null || vid.length() == 0) {
      return null;
    } else {
      return new UpdateRequest(vid, sessionId, SdkPreferences.getUserId(), SdkPreferences.getUserIdentityProperties());
    }
  }

  public final void sendSettings() {
    // Once StartCallback has marked settings loaded, this returns at once on every later call.
    if (this.shouldSkipSettings()) {
      return;
    }

    String apiKey = SdkPreferences.getApiKey();
    if (apiKey == null) {
      // Unreachable in practice, because shouldSkipSettings already returned true for a null key.
      Intrinsics.throwNpe();
    }

    String sessionName = SdkPreferences.getSessionName();
    String sdkVersion = SdkPreferences.getSdkVersion();
    SettingsRequest request = new SettingsRequest(apiKey, sessionName, sdkVersion);
    this.getRestHandler().sendSettings(request, new RestCallback(new StartCallback()));
  }

  /**
   * Unlike storeSessionData, this records the check response without applying sampling, sending
   * settings or starting init, so the flow ends here.
   */
  private final void cacheSessionData(CheckResponse response, boolean cached) {
    SdkPreferences.setCheckResponse(response);
    if (!cached) {
      this.getSessionHandler().setCheckResponse(response);
    } else {
      this.getCacheHandler().setCheckResponse(response);
    }

  }

  /**
   * The response is persisted, its sampling options applied and settings requested, then it is
   * handed to the chosen store before init starts. Init reads it back through getSessionInfo, so
   * it must be stored first.
   */
  private final void storeSessionData(boolean cached, CheckResponse response) {
    SdkPreferences.setCheckResponse(response);
    SamplingConfig.apply(response.getOptions());
    this.sendSettings();
    if (!cached) {
      this.getSessionHandler().setCheckResponse(response);
    } else {
      this.getCacheHandler().setCheckResponse(response);
    }

    this.syncSession(cached);
  }

  /**
   * Mirrors handleRestFallback, but the delayed retry carries the caller's recordKey instead of
   * "0".
   */
  private final void handleInitFallback(boolean cached, String recordKey) {
    Logger.d(-1, tag, "Init rest call failed and trying to fallback!");
    if (cached) {
      this.getCacheHandler().fallback();
    } else if (this.getSessionHandler().getCurrentSession() != null && !this.getSessionHandler().isSessionClosed()) {
      this.scheduleTask(this.createInitFallbackTask(recordKey));
    }

  }

  /**
   * A differing sid is only logged; the server's response is stored under recordKey either way.
   */
  private final void verifySidAndStore(boolean cached, String recordKey, InitResponse response, String lastSid) {
    if (!Intrinsics.areEqual(lastSid, response.getSid())) {
      Logger.d(1, tag, new StringBuilder("Server returned different SID: lastSid=[").append(lastSid == null ? "null" : lastSid).append("] newSid=[").append(response.getSid()).append(']').toString());
    }

    if (!cached) {
      // Only the live path persists the init response, which buildInitRequest later reads when
      // the handler has no last sid.
      SdkPreferences.setInitResponse(response);
      this.getSessionHandler().setInitResponse(response, recordKey);
    } else {
      this.getCacheHandler().setInitResponse(response, recordKey);
    }

  }

  private final Runnable createInitFallbackTask(final String recordKey) {
    return new Runnable() {
      @Override
      public final void run() {
        if (getSessionHandler().getCurrentSession() != null && !getSessionHandler().isSessionClosed()) {
          getSessionHandler().fallback(recordKey);
        }

      }
    };
  }

  /**
   * True when no update is pending, there is no current session, or the session lacks a check
   * response. buildUpdateRequest reads the visitor id from that check response.
   */
  private final boolean shouldSkipUpdate(SessionState session) {
    return !SdkPreferences.isUpdatePending() || session == null || session.getCheckResponse() == null;
  }

  /**
   * Posts to a Handler bound to the calling thread's looper, delayed by postDelayMillis.
   */
  private final void scheduleTask(Runnable runnable) {
    (new Handler()).postDelayed(runnable, postDelayMillis);
  }

  private final Lazy<RestHandler> restHandler = LazyKt.lazy(RestHandlerProvider.INSTANCE);
  private static final long postDelayMillis;
  public static final SessionSyncManager.Companion Companion;

  static {
    Companion = new SessionSyncManager.Companion();
    tag = SessionSyncManager.class.getSimpleName();
    // Four seconds, converted to 4000 milliseconds, is the delay before each live-path fallback
    // retry.
    postDelayMillis = TimeUnit.SECONDS.toMillis(4L);
  }

  public static final class Companion {
    private Companion() {
    }
  }
}
