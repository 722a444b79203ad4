/*
 * Collects analytics events during a recording, buffers them in memory, writes them to per-session
 * files and uploads them in batches. Each tracking method builds a JSONObject by merging its own
 * data with session and user properties, then hands the event to addEvent. addEvent appends it to
 * a locked pending list, starts a repeating flush on first use and flushes at once past a size
 * limit. Flushing drains the list, writes it to disk and uploads it when the session handler
 * allows. flush() also walks each record folder under the analytics folder. Session and user
 * properties are loaded lazily from SdkPreferences and saved back on every change.
 */
package com.cyvazo.sdk.smartlook.analytics.events

import android.os.Bundle
import com.cyvazo.sdk.smartlook.analytics.SessionHandler
import com.cyvazo.sdk.smartlook.analytics.event.AnrEvent
import com.cyvazo.sdk.smartlook.analytics.event.CustomEvent
import com.cyvazo.sdk.smartlook.analytics.event.ErrorEvent
import com.cyvazo.sdk.smartlook.analytics.event.Event
import com.cyvazo.sdk.smartlook.analytics.event.RequestEvent
import com.cyvazo.sdk.smartlook.analytics.event.ScreenEvent
import com.cyvazo.sdk.smartlook.analytics.event.SelectorEvent
import com.cyvazo.sdk.smartlook.analytics.model.SelectorInfo
import com.cyvazo.sdk.smartlook.session.RecordingUploader
import com.cyvazo.sdk.smartlook.api.EventsRequest
import com.cyvazo.sdk.smartlook.core.ScreenInfo.BusinessDependencies
import com.cyvazo.sdk.smartlook.interceptors.headers.InterceptedEvent
import com.cyvazo.sdk.smartlook.util.BundleConverter
import com.cyvazo.sdk.smartlook.util.IdGenerator
import com.cyvazo.sdk.smartlook.util.LogFormatter
import com.cyvazo.sdk.smartlook.util.Logger
import com.cyvazo.sdk.smartlook.util.SdkPreferences
import com.cyvazo.sdk.smartlook.util.SdkStateHelper
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

class EventTracker {

    companion object {
        private val TAG = EventTracker::class.java.simpleName
        /**
         * addEvent flushes immediately once the list holds more than this, so the 101st pending
         * event triggers it.
         */
        private const val MAX_PENDING_EVENTS_COUNT = 100
        /**
         * 20 000 ms, used both as the initial delay and as the period of the repeating flush in
         * scheduleFlush.
         */
        private val FLUSH_INTERVAL_MS = TimeUnit.SECONDS.toMillis(20)
    }

    /**
     * Created on the first added event and set back to null when the session finishes, so the next
     * scheduleFlush creates a fresh executor.
     */
    private var flushExecutor: ScheduledThreadPoolExecutor? = null
    /**
     * Lazy, so BusinessDependencies is consulted only when an upload or session check first needs
     * it.
     */
    private val uploadApiHandler: RecordingUploader by lazy { BusinessDependencies.getRecordingUploader() }
    private val sessionHandler: SessionHandler by lazy { BusinessDependencies.getSessionHandler() }

    /**
     * Replaced rather than cleared when drained, so a copy already handed out is never changed by
     * later adds.
     */
    private var pendingEvents = ArrayList<Event>()
    private val pendingEventsLock = Any()

    /**
     * Keyed by the id that startTimedEvent returns; entries leave only through stop or cancel
     * while tracking is allowed.
     */
    private val timedEvents = HashMap<String, TimedEvent>()

    /**
     * Cached copies of what SdkPreferences stores; null means not loaded yet, and the getters try
     * to load them then.
     */
    private var sessionProperties: JSONObject? = null
    private var userProperties: JSONObject? = null

    /**
     * Set by flush when the session ends; while true, canTrack is false, so every track method
     * drops its event.
     */
    private var sessionFinished: Boolean = false

    class TimedEvent(val eventName: String, val properties: JSONObject?) {
        /**
         * Captured when startTimedEvent builds the object; a start at 1000 ms and a stop at 4500
         * ms gives a duration of 3500 ms.
         */
        val startTimeMillis = System.currentTimeMillis()
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Flushing
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private fun flushPendingEvents() {
        // Runs from the executor every 20 seconds and from addEvent past the limit; returns early
        // when nothing is buffered.
        if (pendingEvents.isEmpty()) return

        // Take over the pending events
        val events = drainPendingEvents()

        // Persist events
        sessionHandler.apply {
            // The directory copy is written in addition to the events file, and only when the
            // session handler enables it.
            if (isEventsDirectoryEnabled()) {
                val state = getMemoryCachedSession("")
                writeEventsToDirectory(events, state.sessionName)
            }

            val state = getMemoryCachedSession("")
            // The written file goes to the uploader, with the current record order as the last
            // argument.
            val eventFile = writeEventsFile(events, state.sessionName)

            // send out analytics events
            if (canUploadEvents() && isRecording()) {
                uploadApiHandler.uploadEventsBatch(eventFile, null, EventsRequest(events), false, getRecordOrder().toString())
            }
        }
    }

    fun flush(sessionFinished: Boolean, closeSession: Boolean, sessionKey: String) {
        Logger.debug(-1, TAG, "Flushing events: isSessionFinished=[$sessionFinished]")

        // Stopping the executor ends periodic flushes; together with sessionFinished, later track
        // calls add nothing until resetSessionFinished.
        if (sessionFinished) {
            this.sessionFinished = true
            shutdownFlushExecutor()
        }

        // Buffered events are written before the folder scan, so nothing is left only in memory
        // whether or not an upload follows.
        val events = drainPendingEvents()
        persistEvents(events, sessionKey)

        // Each entry in the session's analytics folder is handled as one record, and its name is
        // used as the record order for upload and permission checks.
        SdkStateHelper.getAnalyticsFolder(true, true, sessionHandler.getSessionName()).apply {
            listFiles()?.forEach { recordFolder ->
                val eventsDir = SdkStateHelper.getAnalyticsFolder(true, true, sessionHandler.getSessionName(), recordFolder.name)
                val recordEvents = SdkStateHelper.readEvents(eventsDir)

                val eventsFiles = ArrayList<File>().apply {
                    addAll(recordFolder.listFiles())
                }

                Logger.debug(-1, TAG, "flush(): just before loadAnalyticsEventsFromFolder: isSessionFinished=[${sessionFinished}]")
                // check if we can upload events
                if (!closeSession && recordEvents.isNotEmpty()) {
                    Logger.debug(-1, TAG, String.format("flush(): analyticsFolderPath=[%s]", eventsDir.path))
                    LogFormatter.logList(-1, TAG, eventsFiles, "flush(): cachedEventsFiles=[%s]")

                    if (sessionHandler.canUploadSession(recordFolder.name) && sessionHandler.isRecording()) {
                        // The events directory is passed only when the session is finished,
                        // otherwise null goes in its place, along with the record's files and the
                        // events read from it.
                        uploadApiHandler.uploadEventsBatch(if (sessionFinished) eventsDir else null, eventsFiles.toTypedArray(), EventsRequest(recordEvents), false, recordFolder.name)
                    }
                }
            }
        }
    }

    /**
     * Returns the custom events of one record: those stored in the events folder for
     * recordingIndex plus those still pending, after the pending ones are written to disk.
     */
    fun getWholeSessionCustomEvents(sessionKey: String, recordingIndex: Int): ArrayList<Event> {
        // Flush pending events and load the stored events of the whole session
        Logger.debug(-1, TAG, "getWholeSessionEventsStack(): sessionKey=[$sessionKey] recordOrder=[$recordingIndex]")

        val pendingEventsList = drainPendingEvents()
        writeEventsFile(pendingEventsList, sessionKey)

        val wholeEventsFolder = SdkStateHelper.getEventsFolder(true, false, sessionKey, recordingIndex.toString())
        val wholeEvents = SdkStateHelper.readEvents(wholeEventsFolder)

        // The folder is deleted after reading, so a second call for the same record returns only
        // events added since the first.
        SdkStateHelper.delete(wholeEventsFolder)

        wholeEvents.addAll(pendingEventsList)

        // The filter builds a new list; events whose isCustomEvent is false are dropped.
        return ArrayList(wholeEvents.filter { it.isCustomEvent })
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Event Tracking
    ////////////////////////////////////////////////////////////////////////////////////////////////

    fun track(eventName: String) {
        // The cast picks the JSONObject overload, because a bare null would match both the
        // JSONObject and Bundle versions.
        track(eventName, null as JSONObject?)
    }

    fun track(eventName: String, properties: JSONObject?) {
        Logger.debug(-1, TAG, "track(): eventName=[$eventName] canTrack=[${canTrack()}]")

        if (canTrack()) {
            // Merged in list order: the call's properties, those registered for this event name,
            // then session and then user properties.
            val eventProperties = BundleConverter.mergeAll(listOf(properties, sessionHandler.getEventProperties(eventName), getSessionProperties(), getUserProperties()), false)
            addEvent(Event(eventName, eventProperties))
        }
    }

    fun track(eventName: String, properties: Bundle?) {
        // The Bundle is converted to JSON and then takes the same path as the JSONObject overload.
        track(eventName, BundleConverter.toJson(properties))
    }

    fun startTimedEvent(eventName: String): String? {
        return startTimedEvent(eventName, properties = null as JSONObject?)
    }

    fun startTimedEvent(eventName: String, properties: Bundle?): String? {
        return startTimedEvent(eventName, BundleConverter.toJson(properties))
    }

    fun startTimedEvent(eventName: String, properties: JSONObject?): String? {
        Logger.debug(-1, TAG, "startTimedCustomEvent(): eventName=[$eventName] canTrack=[${canTrack()}]")

        // Returns null when tracking is off, so the caller gets no id and nothing is stored.
        return if (canTrack()) {
            // The new id is both the map key and the return value; stop or cancel must be called
            // with it.
            IdGenerator.generateId().apply {
                timedEvents.put(this, TimedEvent(eventName, properties))
            }
        } else null
    }

    fun stopTimedEvent(eventId: String) {
        stopTimedEvent(eventId, properties = null as JSONObject?)
    }

    fun stopTimedEvent(eventId: String, properties: Bundle?) {
        stopTimedEvent(eventId, BundleConverter.toJson(properties))
    }

    fun stopTimedEvent(eventId: String, properties: JSONObject?) {
        Logger.debug(-1, TAG, "stopTimedCustomEvent(): eventId=[$eventId] canTrack=[${canTrack()}]")

        if (canTrack()) {
            // Unknown or already finished ids are ignored; when tracking is off, the entry stays
            // in the map.
            if (timedEvents.containsKey(eventId)) {
                timedEvents.remove(eventId)!!.apply {
                    // Merge order is start properties, stop properties, those set for the event name,
                    // session properties, then user properties.
                    val eventProperties = BundleConverter.mergeAll(listOf(this.properties, properties, sessionHandler.getEventProperties(eventName), getSessionProperties(), getUserProperties()), false)
                    val duration = System.currentTimeMillis() - this.startTimeMillis
                    // Built like the cancel path except for the last argument, which cancel fills
                    // with its reason.
                    addEvent(CustomEvent(eventName, duration, eventProperties, ""))
                }
            }
        }
    }

    fun cancelTimedEvent(eventId: String, reason: String) {
        cancelTimedEvent(eventId, reason, properties = null as JSONObject?)
    }

    fun cancelTimedEvent(eventId: String, reason: String, properties: Bundle?) {
        cancelTimedEvent(eventId, reason, BundleConverter.toJson(properties))
    }

    fun cancelTimedEvent(eventId: String, reason: String, properties: JSONObject?) {
        Logger.debug(-1, TAG, "cancelTimedCustomEvent(): eventId=[$eventId]canTrack=[${canTrack()}]")

        if (canTrack()) {
            if (timedEvents.containsKey(eventId)) {
                timedEvents.remove(eventId)!!.apply {
                    val eventProperties = BundleConverter.mergeAll(listOf(this.properties, properties, sessionHandler.getEventProperties(eventName), getSessionProperties(), getUserProperties()), false)
                    val duration = System.currentTimeMillis() - this.startTimeMillis
                    addEvent(CustomEvent(eventName, duration, eventProperties, reason))
                }
            }
        }
    }

    fun cancelAllTimedEvents(reason: String) {
        Logger.debug(-1, TAG, "Canceling all timed events because of: $reason")

        // Iterate over a copy of the ids, canceling removes them from the map
        ArrayList(timedEvents.keys).forEach {
            cancelTimedEvent(it, reason)
        }
    }

    fun trackSelectorEvent(type: String, selector: SelectorInfo) {
        if (canTrack()) {
            // Selector, crash and ANR events carry only session and user properties, merged by
            // buildEventProperties.
            val properties = buildEventProperties()
            addEvent(SelectorEvent(type, selector, properties))

        }
    }

    fun trackCrashEvent(stackTrace: String) {
        if (canTrack()) {
            val properties = buildEventProperties()
            addEvent(ErrorEvent(stackTrace, properties))
        }
    }

    fun trackAnrEvent(stackTrace: String) {
        if (canTrack()) {
            val properties = buildEventProperties()
            addEvent(AnrEvent(stackTrace, properties))
        }
    }

    fun trackViewStateEvent(screenId: String, screenName: String, duration: Long, viewType: String, viewState: String) {
        if (canTrack()) {
            // ScreenEvent maps viewState to an event type, and buildViewProperties puts the
            // view-type JSON first in the merged properties.
            addEvent(ScreenEvent(screenId, screenName, duration, ScreenEvent.Companion.viewStateToEventType(viewState), buildViewProperties(viewType)))
        }
    }

    @Throws(JSONException::class)
    fun trackInterceptedEvent(event: InterceptedEvent) {
        if (canTrack()) {
            // The intercepted event's own JSON comes first, then session and user properties;
            // event.toJson may throw JSONException.
            val properties = BundleConverter.mergeAll(listOf(event.toJson(), getSessionProperties(), getUserProperties()), false)
            addEvent(RequestEvent(event, properties))
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Properties
    ////////////////////////////////////////////////////////////////////////////////////////////////

    fun updateProperties(properties: JSONObject?, user: Boolean) {
        // Null input changes nothing and nothing is saved.
        if (properties == null) return
        BundleConverter.validate(properties)
        if (user) {
            // The getter loads any stored value first, so the merge starts from what was saved
            // rather than from an empty field.
            userProperties = BundleConverter.merge(getUserProperties(), properties, user)
            saveUserProperties()
        } else {
            sessionProperties = BundleConverter.merge(getSessionProperties(), properties, user)
            saveSessionProperties()
        }
    }

    fun clearProperty(propertyName: String) {
        // These calls load stored properties into the fields; without them a field that was never
        // loaded stays null, and the removal below is skipped for it.
        getSessionProperties()
        getUserProperties()
        sessionProperties?.apply {
            remove(propertyName)
            saveSessionProperties()
        }
        userProperties?.apply {
            remove(propertyName)
            saveUserProperties()
        }
    }

    fun resetProperties() {
        // Preferences are cleared too, because otherwise the getters would reload the old values
        // on their next call.
        sessionProperties = null
        userProperties = null
        SdkPreferences.clearProperties()
    }

    fun clearPendingEvents() {
        val sessionName = sessionHandler.getSessionName()

        // Deletes the current session's analytics folder and events folder, then the in-memory
        // buffer is discarded below.
        SdkStateHelper.delete(
            SdkStateHelper.getAnalyticsFolder(
                true,
                false,
                sessionName
            )
        )

        SdkStateHelper.delete(
            SdkStateHelper.getEventsFolder(
                true,
                false,
                sessionName
            )
        )

        pendingEvents = ArrayList()
    }

    fun resetSessionFinished() {
        // Re-enables tracking after flush ends a session; the executor starts again on the next
        // added event.
        sessionFinished = false
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Internal API
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private fun addEvent(event: Event) {
        synchronized(pendingEventsLock) { pendingEvents.add(event) }

        // Only the first call creates the executor; runnables passed in later calls are not used.
        this.scheduleFlush(createFlushRunnable())

        // Flush right away when too many events are pending
        if (pendingEvents.size > MAX_PENDING_EVENTS_COUNT) {
            flushPendingEvents()
        }
    }

    /**
     * Swaps in a fresh list and hands back a copy, so callers can write or upload the returned
     * events while new events go into the new list. Adding and draining take the same lock, so no
     * event is added to a list that has already been copied.
     */
    private fun drainPendingEvents(): ArrayList<Event> {
        synchronized(pendingEventsLock) {
            val eventsCopy = ArrayList(pendingEvents)
            pendingEvents = ArrayList()

            return eventsCopy
        }
    }

    private fun persistEvents(events: ArrayList<Event>, sessionKey: String) {
        if (events.isNotEmpty()) {
            // The directory copy is optional, the events file is always written, and an empty list
            // writes neither.
            if (sessionHandler.isEventsDirectoryEnabled()) {
                writeEventsToDirectory(events, sessionKey)
            }
            writeEventsFile(events, sessionKey)
        }
    }

    private fun createFlushRunnable() = Runnable { flushPendingEvents() }

    private fun buildEventProperties(): JSONObject {
        val properties = arrayListOf<JSONObject?>(
                getSessionProperties(),
                getUserProperties()
        )

        return BundleConverter.mergeAll(properties, false)
    }

    private fun buildViewProperties(viewTypeLabel: String): JSONObject {
        val properties = ArrayList<JSONObject?>().apply {
            add(ScreenEvent.Companion.generateViewTypeJson(viewTypeLabel))
            add(getSessionProperties())
            add(getUserProperties())
        }

        return BundleConverter.mergeAll(properties, false)
    }

    /**
     * Both conditions must hold: the session handler is recording, and flush has not marked the
     * session finished.
     */
    private fun canTrack() = sessionHandler.isRecording() && !sessionFinished

    private fun getSessionProperties(): JSONObject? {
        if (sessionProperties == null) {
            // A failed parse is logged and leaves the field null, so the next call tries again; a
            // missing stored value also leaves it null.
            try {
                val sespropJson = SdkPreferences.loadSessionProperties()
                if (sespropJson != null) {
                    sessionProperties = JSONObject(sespropJson)
                }
            } catch (e: Exception) {
                LogFormatter.logException(-1, TAG, e)
            }
        }

        return sessionProperties
    }

    private fun getUserProperties(): JSONObject? {
        if (userProperties == null) {
            try {
                val userpropJson = SdkPreferences.loadUserProperties()
                if (userpropJson != null) {
                    userProperties = JSONObject(userpropJson)
                }
            } catch (e: Exception) {
                LogFormatter.logException(-1, TAG, e)
            }
        }

        return userProperties
    }

    private fun saveSessionProperties() {
        SdkPreferences.saveSessionProperties(sessionProperties.toString())
    }

    private fun saveUserProperties() {
        SdkPreferences.saveUserProperties(userProperties.toString())
    }

    private fun scheduleFlush(flushRunnable: Runnable) {
        if (flushExecutor == null) {
            // Two core threads run a task that repeats every 20 seconds after a 20-second initial
            // delay, until shutdown.
            flushExecutor = ScheduledThreadPoolExecutor(2).apply {
                scheduleAtFixedRate(flushRunnable, FLUSH_INTERVAL_MS, FLUSH_INTERVAL_MS, TimeUnit.MILLISECONDS)
            }
        }
    }

    private fun shutdownFlushExecutor() {
        flushExecutor?.shutdown()
        // Clearing the reference lets scheduleFlush create a new executor later.
        flushExecutor = null
    }

    private fun writeEventsFile(events: ArrayList<Event>, sessionKey: String): File {
        // The file location comes from the cached session for sessionKey, using its session name
        // and record index.
        val eventsFile = SdkStateHelper.getEventsFile(true, sessionHandler.getMemoryCachedSession(sessionKey).sessionName, sessionHandler.getMemoryCachedSession(sessionKey).recordIndex)

        SdkStateHelper.writeEvents(eventsFile, events)

        return eventsFile
    }

    private fun writeEventsToDirectory(events: ArrayList<Event>, sessionKey: String): File {
        // Uses the same session name and record index as writeEventsFile, but resolves an events
        // directory instead of the events file.
        val eventsFile = SdkStateHelper.getEventsDirectory(true, sessionHandler.getMemoryCachedSession(sessionKey).sessionName, sessionHandler.getMemoryCachedSession(sessionKey).recordIndex)

        SdkStateHelper.writeEvents(eventsFile, events)

        return eventsFile
    }

}
