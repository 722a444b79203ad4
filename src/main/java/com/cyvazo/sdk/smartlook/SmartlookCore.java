/*
 * Holds the SDK's setup and recording flags and routes public tracking calls to handlers obtained
 * lazily from ScreenInfo.BusinessDependencies through the provider functions. A setup method must
 * run first: setupInternal validates the API key, stores app info and recording flags, registers
 * the crash and ANR handlers, starts the screen lifecycle handler with or without an activity,
 * saves the key and only then sets setupDone. Most tracking and property methods call
 * checkInitialized first and, while setupDone is false, only log. View masking, class ignoring and
 * recording-rate calls go straight to their handlers without that check.
 */
package com.cyvazo.sdk.smartlook;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.cyvazo.sdk.smartlook.analytics.SessionHandler;
import com.cyvazo.sdk.smartlook.analytics.error.ANRTrackingHandler;
import com.cyvazo.sdk.smartlook.analytics.error.CrashTrackingHandler;
import com.cyvazo.sdk.smartlook.analytics.events.EventTracker;
import com.cyvazo.sdk.smartlook.analytics.video.config.SamplingConfig;
import com.cyvazo.sdk.smartlook.analytics.video.handlers.ScreenLifecycleHandler;
import com.cyvazo.sdk.smartlook.analytics.video.handlers.VideoCaptureHandler;
import com.cyvazo.sdk.smartlook.analytics.capture.screen.ScreenshotMasker;
import com.cyvazo.sdk.smartlook.config.BetaMode;
import com.cyvazo.sdk.smartlook.api.CheckResponse;
import com.cyvazo.sdk.smartlook.core.Global;
import com.cyvazo.sdk.smartlook.core.ScreenInfo;
import com.cyvazo.sdk.smartlook.util.AppInfoProvider;
import com.cyvazo.sdk.smartlook.util.BundleConverter;
import com.cyvazo.sdk.smartlook.util.Logger;
import com.cyvazo.sdk.smartlook.util.SdkPreferences;
import com.cyvazo.sdk.smartlook.util.SdkStateHelper;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

/*
 Core part of the Smartlook SDK
 Holds internal state and provides common tracking functions
*/
public abstract class SmartlookCore {

    /**
     * One KProperty reference per lazy field, filled in the static block in field order: index 0
     * crash, 1 ANR, 2 screen lifecycle, 3 tracker, 4 session, 5 video capture.
     */
    static final KProperty[] $$delegatedProperties;
    public static final Companion Companion;

    /**
     * Set by a completed setupInternal or directly by setInitialized; gates checkInitialized and
     * isRecordingActive.
     */
    private boolean setupDone;
    /**
     * Written by setRecordingEnabled and setRecordingState and read back by isRecordingEnabled and
     * getRecordingState; isRecordingActive does not consult it.
     */
    private boolean recordingEnabled;

    /**
     * Each Lazy runs its provider once, on the first getter call, so no handler is looked up until
     * a method needs it; Kotlin's lazy defaults to synchronized initialization.
     */
    private final Lazy crashTrackingHandler = LazyKt.lazy(CrashTrackingHandlerProvider.instance);
    private final Lazy anrTrackingHandler = LazyKt.lazy(AnrTrackingHandlerProvider.instance);
    private final Lazy screenLifecycleHandler = LazyKt.lazy(ScreenLifecycleHandlerProvider.instance);
    private final Lazy tracker = LazyKt.lazy(TrackerProvider.instance);
    private final Lazy sessionHandler = LazyKt.lazy(SessionHandlerProvider.instance);
    private final Lazy videoCaptureHandler = LazyKt.lazy(VideoCaptureHandlerProvider.instance);

    static {
        // Size 6 matches the six lazy fields; each reference is registered with Reflection before
        // it is stored.
        KProperty[] properties = new KProperty[6];
        PropertyReference1Impl crashReference = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SmartlookCore.class), "crashTrackingHandler",
                "getCrashTrackingHandler()Lcom/cyvazo/sdk/smartlook/analytics/error/CrashTrackingHandler;");
        Reflection.property1(crashReference);
        properties[0] = crashReference;
        PropertyReference1Impl anrReference = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SmartlookCore.class), "anrTrackingHandler",
                "getAnrTrackingHandler()Lcom/cyvazo/sdk/smartlook/analytics/error/ANRTrackingHandler;");
        Reflection.property1(anrReference);
        properties[1] = anrReference;
        PropertyReference1Impl screenLifecycleReference = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SmartlookCore.class), "screenLifecycleHandler",
                "getScreenLifecycleHandler()Lcom/cyvazo/sdk/smartlook/analytics/video/handlers/ScreenLifecycleHandler;");
        Reflection.property1(screenLifecycleReference);
        properties[2] = screenLifecycleReference;
        PropertyReference1Impl trackerReference = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SmartlookCore.class), "tracker",
                "getTracker()Lcom/cyvazo/sdk/smartlook/analytics/event/TrackingHandler;");
        Reflection.property1(trackerReference);
        properties[3] = trackerReference;
        PropertyReference1Impl sessionReference = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SmartlookCore.class), "sessionHandler",
                "getSessionHandler()Lcom/cyvazo/sdk/smartlook/analytics/SessionHandler;");
        Reflection.property1(sessionReference);
        properties[4] = sessionReference;
        PropertyReference1Impl videoCaptureReference = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SmartlookCore.class), "videoCaptureHandler",
                "getVideoCaptureHandler()Lcom/cyvazo/sdk/smartlook/analytics/video/handlers/VideoCaptureHandler;");
        Reflection.property1(videoCaptureReference);
        properties[5] = videoCaptureReference;
        $$delegatedProperties = properties;
        // Created after the property table is filled; the Companion has no members.
        Companion = new Companion(null);
    }

    /**
     * Every comparison is between two string constants and the second pair matches, so the method
     * returns true; setupInternal stores that result as the cross-platform flag.
     */
    private final boolean isCrossPlatform() {
        boolean crossPlatform = false;
        if (Intrinsics.areEqual("unity", "unreal")) {
            return true;
        }
        if (Intrinsics.areEqual("unity", "unity")) {
            return true;
        }
        if (Intrinsics.areEqual("unity", "unityLite")) {
            return true;
        }
        if (Intrinsics.areEqual("unity", "cocos")) {
            return true;
        }
        if (Intrinsics.areEqual("unity", "flutter")) {
            return true;
        }
        return crossPlatform;
    }

    /**
     * Overwrites the setup flag without running setupInternal; setting false makes the next
     * setupInternal call run its whole sequence again.
     */
    public final void setInitialized(boolean initialized) {
        this.setupDone = initialized;
    }

    public final void setRecordingEnabled(boolean enabled) {
        this.recordingEnabled = enabled;
    }

    /**
     * True only when setup finished, the lifecycle handler reports recording and the session
     * handler allows it; short-circuit evaluation means neither handler is created by this call
     * before setup.
     */
    public final boolean isRecordingActive() {
        return this.setupDone && getScreenLifecycleHandler().isRecordingActive().get() && getSessionHandler().isRecordingAllowed();
    }

    public final boolean isSessionRecording() {
        // Reads the lifecycle handler's session flag directly; unlike isRecordingActive it ignores
        // setupDone.
        return getScreenLifecycleHandler().isSessionAlive().get();
    }

    public final void excludeView(View view) {
        getSessionHandler().excludeView(view);
    }

    public final void setApiKey(String apiKey) throws IOException {
        // Case-sensitive prefix check: "beta_abc" switches Global.mode to BetaMode(1) and stores
        // "abc"; replace removes every occurrence, so "beta_xbeta_y" is stored as "xy".
        if (StringsKt.startsWith(apiKey, "beta_", false)) {
            Global.mode = new BetaMode(1);
            SdkPreferences.saveApiKey(StringsKt.replace(apiKey, "beta_", "", false));
        } else {
            SdkPreferences.saveApiKey(apiKey);
        }
    }

    public final boolean isApiKeyValid(String apiKey) {
        boolean valid = true;
        // TextUtils.isEmpty treats null and "" alike, so both log an error and return false.
        if (!TextUtils.isEmpty(apiKey)) {
            return valid;
        }
        Logger.log(0, "Smartlook", "Smartlook api key cannot be empty!");
        valid = false;
        return valid;
    }

    /**
     * Passes no activity, so setupInternal looks one up itself; startRecording runs even when
     * setup stopped on an invalid key.
     */
    public void setupAndStart(String apiKey, boolean recordingFlag, Integer rate) throws IOException {
        setupInternal(apiKey, null, recordingFlag, rate);
        startRecording();
    }

    public final void addSensitiveView(View view) {
        getSessionHandler().addSensitiveView(view);
    }

    public final String getCustomValue(String key) {
        String value = null;
        // Returns the tracker's startTimedEvent result, or null before setup.
        if (checkInitialized()) {
            value = getTracker().startTimedEvent(key);
        }
        return value;
    }

    public final void clearCustomValue(String key) {
        if (checkInitialized()) {
            getTracker().stopTimedEvent(key);
        }
    }

    public final void ignoreClass(Class<?> cls) {
        getSessionHandler().ignoreClass(cls);
    }

    public final void trackScreen(String screenName) {
        if (checkInitialized()) {
            getTracker().clearProperty(screenName);
        }
    }

    public final void onSessionUpdate(int value) {
    }

    public final void setIgnoredErrorCodes(List<Integer> codes) {
        Logger.Companion.setIgnoredErrorCodes(codes);
    }

    /**
     * Returns early once setupDone is set and skips everything when isApiKeyValid rejects the key,
     * so no setting is written for an empty key.
     */
    public void setupInternal(String apiKey, Activity activity, boolean recordingFlag, Integer rate) throws IOException {
        if (this.setupDone) {
            return;
        }
        if (isApiKeyValid(apiKey)) {
            SdkStateHelper.instance.init();
            SdkPreferences.Companion.saveAppInfo(AppInfoProvider.instance.getAppInfo());
            setRecordingFlags(recordingFlag, isCrossPlatform());
            SamplingConfig.setRate(rate);
            getCrashTrackingHandler().register();
            getAnrTrackingHandler().register();
            if (activity != null) {
                getScreenLifecycleHandler().startWithActivity(activity);
            } else {
                // Failures from getCurrentActivity are swallowed, so setup falls back to
                // startWithoutActivity instead of aborting.
                Activity currentActivity = null;
                try {
                    currentActivity = getScreenLifecycleHandler().getCurrentActivity();
                } catch (Exception ignored) {
                }
                if (currentActivity == null) {
                    getScreenLifecycleHandler().startWithoutActivity();
                } else if (currentActivity != null) {
                    getScreenLifecycleHandler().startWithActivity(currentActivity);
                }
            }
            // If saving the key throws IOException, setupDone stays false, so a later call repeats
            // the whole sequence, including handler registration.
            setApiKey(apiKey);
            this.setupDone = true;
        }
    }

    public final void setLogLevel(int value) {
        // Forwards the value to ScreenshotMasker.setMaskColor; no logger setting changes here.
        ScreenshotMasker.INSTANCE.setMaskColor(value);
    }

    public final void setRecordingState(boolean enabled) {
        // Same field as setRecordingEnabled; either setter has the same effect.
        this.recordingEnabled = enabled;
    }

    public final boolean isRecordingEnabled() {
        return this.recordingEnabled;
    }

    public final boolean getRecordingState() {
        return this.recordingEnabled;
    }

    public final void setupWithActivity(String apiKey, boolean recordingFlag, Activity activity, Integer rate) throws IOException {
        // Sets up without starting recording; a null activity falls back to the lookup inside
        // setupInternal.
        setupInternal(apiKey, activity, recordingFlag, rate);
    }

    public final void startRecording() {
        // Calls Smartlook.start without checking setupDone.
        Smartlook.start();
    }

    public final void pauseRecording() {
        Smartlook.pause();
    }

    public final void flushPending() {
        getScreenLifecycleHandler().flushPending();
    }

    public final void flushEvents() {
        if (checkInitialized()) {
            getTracker().resetProperties();
        }
    }

    private final CrashTrackingHandler getCrashTrackingHandler() {
        return (CrashTrackingHandler) this.crashTrackingHandler.getValue();
    }

    private final ANRTrackingHandler getAnrTrackingHandler() {
        return (ANRTrackingHandler) this.anrTrackingHandler.getValue();
    }

    private final ScreenLifecycleHandler getScreenLifecycleHandler() {
        return (ScreenLifecycleHandler) this.screenLifecycleHandler.getValue();
    }

    private final EventTracker getTracker() {
        return (EventTracker) this.tracker.getValue();
    }

    private final SessionHandler getSessionHandler() {
        return (SessionHandler) this.sessionHandler.getValue();
    }

    private final VideoCaptureHandler getVideoCaptureHandler() {
        return (VideoCaptureHandler) this.videoCaptureHandler.getValue();
    }

    /**
     * Logs at level 0 on every call made before setup, then returns the flag, so callers use it as
     * a guard.
     */
    public final boolean checkInitialized() {
        if (!this.setupDone) {
            Logger.log(0, "Smartlook", "Smartlook setup failed! Did you call setup() with correct Smartlook api key? ");
        }
        return this.setupDone;
    }

    /**
     * The catch also covers exceptions thrown inside the first setupInternal, including
     * IOException from saving the key, in which case setup is retried with no activity; an
     * exception from the retry propagates.
     */
    public void setupWithFallbackActivity(String apiKey, boolean recordingFlag, Integer rate) throws IOException {
        try {
            setupInternal(apiKey, getScreenLifecycleHandler().getCurrentActivity(), recordingFlag, rate);
        } catch (Exception ignored) {
            setupInternal(apiKey, null, recordingFlag, rate);
        }
    }

    /**
     * Same fallback as setupWithFallbackActivity, then startRecording runs whether or not setup
     * completed.
     */
    public void setupWithCurrentActivity(String apiKey, boolean recordingFlag, Integer rate) throws IOException {
        try {
            setupInternal(apiKey, getScreenLifecycleHandler().getCurrentActivity(), recordingFlag, rate);
        } catch (Exception ignored) {
            setupInternal(apiKey, null, recordingFlag, rate);
        }
        startRecording();
    }

    /**
     * Unlike setupWithActivity, this also starts recording once setupInternal returns.
     */
    public void setupWithActivityAndStart(String apiKey, boolean recordingFlag, Activity activity, Integer rate) throws IOException {
        setupInternal(apiKey, activity, recordingFlag, rate);
        startRecording();
    }

    /**
     * Both flags are written on every successful setup pass; crossPlatform comes from
     * isCrossPlatform.
     */
    public final void setRecordingFlags(boolean recordingFlag, boolean crossPlatform) {
        SdkPreferences.saveRecordingFlag(recordingFlag);
        SdkPreferences.saveCrossPlatform(crossPlatform);
    }

    /**
     * Debug mode is stored only after setup; earlier calls just log.
     */
    public final void setDebugMode(boolean enabled) {
        if (checkInitialized()) {
            SdkPreferences.saveDebugMode(enabled);
        }
    }

    public final void setRecordingRate(int rate) {
        getScreenLifecycleHandler().setRecordingRate(rate);
    }

    public final boolean isInitialized() {
        return this.setupDone;
    }

    public final void removeSensitiveView(View view) {
        getSessionHandler().removeSensitiveView(view);
    }

    public final void unignoreClass(Class<?> cls) {
        getSessionHandler().unignoreClass(cls);
    }

    public final void trackEvent(String eventName) {
        // Empty names are dropped here; a null name throws NullPointerException at length().
        if (eventName.length() > 0) {
            trackEventInternal(eventName, null);
        }
    }

    public final void trackNamedEvent(String eventName) {
        if (checkInitialized()) {
            getTracker().track(eventName);
        }
    }

    public final void trackEventWithBundle(String eventName, Bundle bundle) {
        if (checkInitialized()) {
            getTracker().track(eventName, bundle);
        }
    }

    /**
     * Malformed JSON is dropped with no log, as is any exception thrown by the tracker.
     */
    public final void trackEventFromJsonString(String eventName, String json) {
        if (checkInitialized()) {
            try {
                getTracker().track(eventName, new JSONObject(json));
            } catch (Exception ignored) {
            }
        }
    }

    public final void trackEventInternal(String eventName, JSONObject properties) {
        // The comparison must read the previously stored name and properties before they are
        // overwritten below, otherwise every call would see no change.
        boolean shouldReset = shouldReset(eventName, properties, SdkPreferences.getUserId(), SdkPreferences.getUserIdentityProperties());
        SdkPreferences.saveUserId(eventName);
        // String.valueOf writes the text "null" when properties is null and properties.toString()
        // otherwise, the same form shouldReset compares against.
        SdkPreferences.saveUserIdentityProperties(String.valueOf(properties));
        // The stores above happen even before setup, so a later call compares against these
        // values.
        if (eventName.length() > 0 && checkInitialized()) {
            // A missing consent record is treated like no API consent and falls through to the
            // pending check.
            CheckResponse.Consent consent = SdkPreferences.getConsent();
            // Only with API consent does the handler send right away; otherwise the update is
            // marked pending when the identity changed or was not yet sent.
            if (consent != null && consent.getApi()) {
                if (shouldReset) {
                    SdkPreferences.setUpdatePending(true);
                }
                // Sends the current session through the session sync manager and returns, skipping
                // the pending check below.
                ScreenInfo.BusinessDependencies.getSessionSyncManager().sendCurrentSession();
                return;
            }
        }
        // Both branches mark the update pending; the condition only decides whether to write.
        if (shouldReset || SdkPreferences.isUpdatePending()) {
            SdkPreferences.setUpdatePending(true);
        }
    }

    // True when the event name or its properties differ from the last stored ones.
    private final boolean shouldReset(String eventName, JSONObject properties, String lastEventName, String lastProperties) {
        // Example: with "login" and {"a":1} stored, calling with "login" and an equal JSON gives
        // false, while "logout" or null properties give true.
        return lastEventName == null || !Intrinsics.areEqual(lastEventName, eventName)
                || (properties != null && (lastProperties == null || !Intrinsics.areEqual(lastProperties, properties.toString())))
                || (properties == null && lastProperties != null);
    }

    public final void trackEventFromJson(String eventName, String json) {
        if (checkInitialized()) {
            try {
                // Unlike trackEventFromJsonString this goes through trackEventInternal, so the
                // stored identity is updated; parse errors skip the call silently.
                trackEventInternal(eventName, new JSONObject(json));
            } catch (Exception ignored) {
            }
        }
    }

    public final void ignoreClasses(List<? extends Class<?>> classes) {
        // Each class goes through ignoreClass; an empty list does nothing.
        Iterator it = classes.iterator();
        while (it.hasNext()) {
            ignoreClass((Class) it.next());
        }
    }

    public final void unignoreClasses(List<? extends Class<?>> classes) {
        Iterator it = classes.iterator();
        while (it.hasNext()) {
            unignoreClass((Class) it.next());
        }
    }

    public final void trackProperty(String property, String value, boolean flag) throws JSONException {
        if (checkInitialized()) {
            // Wraps the single pair in a new JSONObject and passes flag unchanged; a null property
            // name makes put throw JSONException to the caller.
            getTracker().updateProperties(new JSONObject().put(property, value), flag);
        }
    }

    public final void trackEventWithJson(String eventName, JSONObject properties) {
        if (checkInitialized()) {
            getTracker().track(eventName, properties);
        }
    }

    public final void trackJson(JSONObject properties, boolean flag) {
        if (checkInitialized()) {
            getTracker().updateProperties(properties, flag);
        }
    }

    public final void trackBundle(Bundle bundle, boolean flag) {
        if (checkInitialized()) {
            // BundleConverter turns the bundle into JSON before the update.
            getTracker().updateProperties(BundleConverter.toJson(bundle), flag);
        }
    }

    public final void trackJsonString(String json, boolean flag) {
        if (checkInitialized()) {
            try {
                // Malformed JSON is dropped without a log.
                getTracker().updateProperties(new JSONObject(json), flag);
            } catch (Exception ignored) {
            }
        }
    }

    public final void setCustomValue(String key, String value) {
        if (checkInitialized()) {
            getTracker().cancelTimedEvent(key, value);
        }
    }

    public final String getEventValue(String key, Bundle bundle) {
        String value = null;
        if (checkInitialized()) {
            value = getTracker().startTimedEvent(key, bundle);
        }
        return value;
    }

    public final void setEventBundle(String key, Bundle bundle) {
        if (checkInitialized()) {
            getTracker().stopTimedEvent(key, bundle);
        }
    }

    public final String getEventValueFromJson(String key, JSONObject properties) {
        String value = null;
        if (checkInitialized()) {
            value = getTracker().startTimedEvent(key, properties);
        }
        return value;
    }

    public final void setEventProperties(String key, JSONObject properties) {
        if (checkInitialized()) {
            getTracker().stopTimedEvent(key, properties);
        }
    }

    public final void trackEventProperty(String event, String property, String value) throws JSONException {
        // No setup check of its own; trackEventWithJson performs it after the JSONObject is built,
        // so a null property name still throws JSONException first.
        trackEventWithJson(event, new JSONObject().put(property, value));
    }

    public final void trackEventPropertyBundle(String event, String property, Bundle bundle) {
        if (checkInitialized()) {
            getTracker().cancelTimedEvent(event, property, bundle);
        }
    }

    public final void trackEventPropertyJson(String event, String property, JSONObject properties) {
        if (checkInitialized()) {
            getTracker().cancelTimedEvent(event, property, properties);
        }
    }

    public final void setEventProperty(String event, String property, String value) {
        // Goes straight to the session handler with no setup check.
        getSessionHandler().setEventProperty(event, property, value);
    }

    public final void addSensitiveViews(List<? extends View> views) {
        // Each view is passed to addSensitiveView in list order.
        Iterator it = views.iterator();
        while (it.hasNext()) {
            addSensitiveView((View) it.next());
        }
    }

    public final void excludeViews(List<? extends View> views) {
        Iterator it = views.iterator();
        while (it.hasNext()) {
            excludeView((View) it.next());
        }
    }

    public final void includeView(View view) {
        getSessionHandler().includeView(view);
    }

    public final void includeViews(List<? extends View> views) {
        Iterator it = views.iterator();
        while (it.hasNext()) {
            includeView((View) it.next());
        }
    }

    public final void removeSensitiveViews(List<? extends View> views) {
        Iterator it = views.iterator();
        while (it.hasNext()) {
            removeSensitiveView((View) it.next());
        }
    }

    public final void trackEventWithBundleData(String eventName, Bundle bundle) {
        // No empty-name check here, unlike trackEvent; trackEventInternal still stores the name
        // and only skips sending when it is empty.
        trackEventInternal(eventName, BundleConverter.toJson(bundle));
    }

    /**
     * Empty holder type for the static Companion field.
     */
    public static final class Companion {
        private Companion() {
        }

        /**
         * The marker argument is unused; the constructor just calls the private one.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
