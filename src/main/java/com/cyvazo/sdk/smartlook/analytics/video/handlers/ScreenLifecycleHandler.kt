/*
 * Registers itself once as the application's activity lifecycle callbacks and turns those
 * callbacks into recording state. recordingActive is set by startRecording and cleared by
 * pauseRecording; sessionAlive is true while a record runs. startRecord and endRecord flip
 * sessionAlive with getAndSet, so SessionHandler.startRecord and finishRecord each run once per
 * record. Started activities sit in a weak set: when the last one stops, the session is marked as
 * in the background and the record ends, and the next resume while recording starts a new record.
 * Screens are kept per activity, so each resumed activity gets one start event and one exit event.
 */
package com.cyvazo.sdk.smartlook.analytics.video.handlers

import android.app.Activity
import android.app.Application
import android.graphics.Point
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import com.cyvazo.sdk.smartlook.analytics.capture.screen.TouchIndicator
import com.cyvazo.sdk.smartlook.analytics.capture.screen.ViewUtils
import com.cyvazo.sdk.smartlook.analytics.event.Event
import com.cyvazo.sdk.smartlook.analytics.frame.FrameMetricsCollector
import com.cyvazo.sdk.smartlook.analytics.model.Multitouch
import com.cyvazo.sdk.smartlook.analytics.model.PointerPosition
import com.cyvazo.sdk.smartlook.analytics.touch.TouchMonitor
import com.cyvazo.sdk.smartlook.analytics.touch.WindowWrapperFactory
import com.cyvazo.sdk.smartlook.analytics.video.config.SamplingConfig
import com.cyvazo.sdk.smartlook.core.ScreenInfo.BusinessDependencies
import com.cyvazo.sdk.smartlook.util.AppInfoProvider
import com.cyvazo.sdk.smartlook.util.DeviceMetrics
import com.cyvazo.sdk.smartlook.util.IdGenerator
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Follows the app's activities. While recording, each resumed activity is a screen (a screen
 * event on resume and its exit on pause) whose window is wrapped to catch taps; the app going to
 * the background ends the record, and coming back starts the next one.
 */
class ScreenLifecycleHandler : Application.ActivityLifecycleCallbacks {

    private val recordingActive = AtomicBoolean(false)
    private val sessionAlive = AtomicBoolean(false)

    private var application: Application? = null
    private var currentActivity: WeakReference<Activity>? = null
    /**
     * Weak keys let destroyed activities drop out without being removed; only whether the set is
     * empty is used.
     */
    private val startedActivities = Collections.newSetFromMap(WeakHashMap<Activity, Boolean>())
    private val screens = WeakHashMap<Activity, Screen>()

    private val sessionHandler by lazy { BusinessDependencies.getSessionHandler() }
    private val tracker by lazy { BusinessDependencies.getTracker() }

    private class Screen(val id: String, val startTime: Long)

    /**
     * True from start until pause.
     */
    fun isRecordingActive(): AtomicBoolean = recordingActive

    /**
     * True while a record is being made, that is while recording with the app in the foreground.
     */
    fun isSessionAlive(): AtomicBoolean = sessionAlive

    fun startWithActivity(activity: Activity) {
        register(activity.application)
        currentActivity = WeakReference(activity)
    }

    fun startWithoutActivity() = register(AppInfoProvider.application())

    /**
     * Only the first application is kept, so the callbacks are never registered twice.
     */
    private fun register(app: Application) {
        if (application == null) {
            application = app
            app.registerActivityLifecycleCallbacks(this)
        }
    }

    /**
     * The activity resumed last, or else the first one that the process's ActivityThread holds
     * that is not paused.
     */
    fun getCurrentActivity(): Activity? {
        currentActivity?.get()?.let { return it }
        // Reads framework internals by reflection; a missing class, method or field throws here,
        // and startRecording catches that and treats it as no activity.
        val threadClass = Class.forName("android.app.ActivityThread")
        val thread = threadClass.getMethod("currentActivityThread").invoke(null) ?: return null
        val activities = threadClass.getDeclaredField("mActivities").apply { isAccessible = true }.get(thread) as Map<*, *>
        // "First" follows the map's iteration order.
        for (record in activities.values) {
            val recordClass = record!!.javaClass
            val paused = recordClass.getDeclaredField("paused").apply { isAccessible = true }.getBoolean(record)
            if (!paused) {
                return recordClass.getDeclaredField("activity").apply { isAccessible = true }.get(record) as Activity?
            }
        }
        return null
    }

    fun getScreenSize(): Point {
        val decorView = currentActivity?.get()?.window?.decorView
        // Falls back to the device metrics when there is no activity or its decor view has not
        // been laid out yet (width or height 0).
        return if (decorView != null && decorView.width > 0 && decorView.height > 0) {
            Point(decorView.width, decorView.height)
        } else {
            Point(DeviceMetrics.screenWidth().toInt(), DeviceMetrics.screenHeight().toInt())
        }
    }

    fun setRecordingRate(rate: Int) = SamplingConfig.setRate(rate)

    fun flushPending() = tracker.flush(false, false, sessionHandler.getSessionName())

    fun startRecording() {
        // A second start before pause does nothing, because getAndSet returns true.
        if (recordingActive.getAndSet(true)) return
        sessionHandler.startSession()
        val activity = try {
            getCurrentActivity()
        } catch (e: Exception) {
            null
        }
        if (activity != null) {
            // The activity on screen counts as started, even if it started before the callbacks were registered.
            startedActivities.add(activity)
            currentActivity = WeakReference(activity)
            // The record is started before the screen, so the screen's start event is tracked
            // while the record runs.
            startRecord()
            startScreen(activity)
        }
    }

    fun pauseRecording() {
        if (!recordingActive.get()) return
        // The exit event, with its duration, is tracked before endRecord, whose finishRecord
        // flushes the events.
        currentActivity?.get()?.let { exitScreen(it) }
        endRecord()
        // Cleared last, so the flag is still true while the exit and the record end run.
        recordingActive.set(false)
    }

    private fun startRecord() {
        // Only the change from false to true starts a record; a second activity resuming while a
        // record runs does not start another.
        if (!sessionAlive.getAndSet(true)) {
            sessionHandler.getMemoryCachedSession("").isInBackground = false
            sessionHandler.startRecord()
        }
    }

    private fun endRecord() {
        if (sessionAlive.getAndSet(false)) sessionHandler.finishRecord()
    }

    private fun startScreen(activity: Activity) {
        // An activity that already has a screen keeps it. After startRecording opens a screen for
        // the activity on display, a resume of that same activity adds no second start event.
        if (screens.containsKey(activity)) return
        val screen = Screen(IdGenerator.generateId(), System.currentTimeMillis())
        screens[activity] = screen
        tracker.trackViewStateEvent(screen.id, activity.javaClass.simpleName, Event.UNSET_DURATION, SCREEN_TYPE, "start")
        val listener = ScreenListener(activity)
        WindowWrapperFactory.instance.wrapWindows(listOf(activity.window)).forEach { monitor ->
            if (monitor?.install(listener, attachListener) == 0) {
                activity.window.decorView.viewTreeObserver.addOnGlobalFocusChangeListener(listener)
            }
        }
        FrameMetricsCollector.instance.startMonitoring(activity)
    }

    private fun exitScreen(activity: Activity) {
        val screen = screens.remove(activity) ?: return
        // The duration is the time since the screen started; a screen started at 1000 ms and
        // exited at 4500 ms reports 3500.
        tracker.trackViewStateEvent(screen.id, activity.javaClass.simpleName, System.currentTimeMillis() - screen.startTime, SCREEN_TYPE, "exit")
        FrameMetricsCollector.instance.removeListeners(activity)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {
        startedActivities.add(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = WeakReference(activity)
        if (recordingActive.get()) {
            startRecord()
            startScreen(activity)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        if (recordingActive.get()) exitScreen(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        startedActivities.remove(activity)
        if (startedActivities.isEmpty()) {
            // The background mark is set even when not recording; the record is ended only while
            // recording.
            sessionHandler.getMemoryCachedSession("").isInBackground = true
            if (recordingActive.get()) endRecord()
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        // Cleared only when it is this same activity, so a reference to an activity resumed later
        // is kept.
        if (currentActivity?.get() === activity) currentActivity = null
    }

    /**
     * Turns a tap on the activity's window into a click selector event, and a focus moving between
     * its views into focus exit and start selector events.
     */
    private inner class ScreenListener(activity: Activity) : TouchMonitor.GestureListener, ViewTreeObserver.OnGlobalFocusChangeListener {
        private val activityReference = WeakReference(activity)

        override fun onGlobalFocusChanged(oldFocus: View?, newFocus: View?) {
            // A recorder that returns null means no event is tracked for that view.
            oldFocus?.let { TouchIndicator.INSTANCE.recordFocusExit(it, activityReference) }?.let { tracker.trackSelectorEvent("focus_exit", it) }
            newFocus?.let { TouchIndicator.INSTANCE.recordFocusStart(it, activityReference) }?.let { tracker.trackSelectorEvent("focus_start", it) }
        }

        override fun onTap(multitouch: Multitouch) {
            val activity = activityReference.get() ?: return
            // Only the first touch counts; a multitouch with no touches tracks nothing.
            val touch = multitouch.touches.firstOrNull() ?: return
            TouchIndicator.INSTANCE.recordClick(activityReference, ViewUtils.getRootView(activity), PointerPosition(touch.x, touch.y))
                ?.let { tracker.trackSelectorEvent("click", it) }
        }

        override fun onPointerDown(multitouch: Multitouch) {}

        override fun onPointerUp(multitouch: Multitouch) {}

        override fun onScroll(multitouch: Multitouch) {}
    }

    /**
     * Overrides nothing; installers such as the popup one ignore it.
     */
    private val attachListener = object : TouchMonitor.WindowAttachListener() {}

    companion object {
        private const val SCREEN_TYPE = "activity"
    }
}
