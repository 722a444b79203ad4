package com.cyvazo.sdk.smartlook.analytics

import android.view.View
import com.cyvazo.sdk.smartlook.api.CheckResponse
import com.cyvazo.sdk.smartlook.api.InitResponse
import com.cyvazo.sdk.smartlook.core.ScreenInfo.BusinessDependencies
import com.cyvazo.sdk.smartlook.interceptors.headers.InterceptedEvent
import com.cyvazo.sdk.smartlook.util.IdGenerator
import com.cyvazo.sdk.smartlook.util.JsonArrayUtils
import com.cyvazo.sdk.smartlook.util.Logger
import com.cyvazo.sdk.smartlook.util.SdkStateHelper
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds the live session and its records, the server's answers for them, and the views and
 * classes that the screen capture masks. A session is opened by the first start; each stretch of
 * recording in the foreground is one record, finished and uploaded when it ends.
 */
internal class SessionHandler {

    private val sessions = ConcurrentHashMap<String, SessionState>()

    @Volatile
    private var current: SessionState? = null

    @Volatile
    private var recordRunning = false
    private var recordStartTime = 0L

    /**
     * Weak references, so registering a view does not keep it alive.
     */
    val sensitiveViews = CopyOnWriteArrayList<WeakReference<View>>()
    val excludedViews = CopyOnWriteArrayList<WeakReference<View>>()
    val ignoredClasses = CopyOnWriteArrayList<Class<*>>()
    private val eventProperties = ConcurrentHashMap<String, MutableMap<String, String>>()

    private val lifecycleHandler by lazy { BusinessDependencies.getScreenLifecycleHandler() }
    private val tracker by lazy { BusinessDependencies.getTracker() }
    private val syncManager by lazy { BusinessDependencies.getSessionSyncManager() }
    private val uploader by lazy { BusinessDependencies.getRecordingUploader() }
    private val videoCapture by lazy { BusinessDependencies.getVideoCaptureHandler() }

    // Session state

    fun getCurrentSession(): SessionState? = current

    fun isRecording(): Boolean = lifecycleHandler.isRecordingActive().get()

    /**
     * Closed means only that recording is off, whether or not a session exists.
     */
    fun isSessionClosed(): Boolean = !isRecording()

    fun isRecordingAllowed(): Boolean = getCheckResponse()?.isRecordingAllowed() == true

    /**
     * Empty before the first start.
     */
    fun getSessionName(): String = current?.sessionName ?: ""

    fun getSessionStartTime(): Long = current?.startTime ?: 0L

    fun getRecordOrder(): Int = current?.recordIndex ?: 0

    /**
     * The empty key names the live session; any other key a session by its name.
     */
    fun getMemoryCachedSession(key: String): SessionState {
        // Before a session is open, the empty key gets a new throwaway state, so writes to it are
        // lost.
        if (key.isEmpty()) return current ?: SessionState("", 0L)
        // An unknown name creates a state with start time 0.
        return sessions.getOrPut(key) { SessionState(key, 0L) }
    }

    fun getLastSid(): String? = current?.sessionId

    fun getCheckResponse(): CheckResponse? = current?.checkResponse

    fun getInitResponse(recordKey: String): InitResponse? = current?.getInitResponse(recordKey)

    fun setCheckResponse(response: CheckResponse) {
        current?.checkResponse = response
    }

    fun setInitResponse(response: InitResponse, recordKey: String) {
        current?.setInitResponse(recordKey, response)
    }

    /**
     * Each record keeps its own copy of its events unless the server has refused analytics.
     */
    fun isEventsDirectoryEnabled(): Boolean = getCheckResponse()?.analytics?.ok != false

    /**
     * The current record's key is its index as a string, for example "0" for the first.
     */
    fun canUploadEvents(): Boolean = canUploadSession(getRecordOrder().toString())

    fun canUploadSession(recordKey: String): Boolean =
        getCheckResponse()?.isAnalyticsAllowed() == true && getInitResponse(recordKey) != null

    /**
     * Retries a failed check, or the init of the given record once the check has an answer.
     */
    fun fallback(recordKey: String) {
        if (getCheckResponse() == null) syncManager.startSession(false) else syncManager.syncSessionWithId(false, recordKey)
    }

    // Session and record lifecycle

    /**
     * Opens a session with the server unless one is already open.
     */
    fun startSession() {
        // The session is created only once; a later start reuses it and only resets the finished
        // flag.
        if (current == null) {
            val session = SessionState(IdGenerator.generateId(), System.currentTimeMillis())
            sessions[session.sessionName] = session
            current = session
            // Events pending from before the session are dropped, so they do not join it.
            tracker.clearPendingEvents()
            syncManager.startSession(false)
        }
        tracker.resetSessionFinished()
    }

    /**
     * Starts the current record; a record after the first asks the server for its own record id.
     */
    fun startRecord() {
        val session = current ?: return
        if (recordRunning) return
        recordRunning = true
        recordStartTime = System.currentTimeMillis()
        // The first record, index 0, uses the init answer of the session start. Later records sync
        // their own id, but only once the check has answered.
        if (session.recordIndex > 0 && session.checkResponse != null) {
            syncManager.syncSessionWithId(false, session.recordIndex.toString())
        }
        videoCapture.start(session.sessionName, session.recordIndex)
    }

    /**
     * Ends the current record: timed events are cancelled and events flushed, the video finished,
     * its metadata and duration written and the record uploaded. The next record gets the next
     * index.
     */
    fun finishRecord() {
        val session = current ?: return
        if (!recordRunning) return
        recordRunning = false
        val index = session.recordIndex
        val record = index.toString()
        // Timed events are cancelled and events flushed before the capture stops and the metadata
        // is built.
        tracker.cancelAllTimedEvents("record finished")
        tracker.flush(false, false, session.sessionName)
        val videoWritten = videoCapture.stop()
        // The index moves on even when no video was written, so a record number is never reused.
        session.recordIndex = index + 1
        if (!videoWritten) return
        val now = System.currentTimeMillis()
        val metadata = JSONObject().apply {
            put("session_start", session.startTime)
            // For example, a start time of 1,000 and a now of 61,000 give 60,000 ms.
            put("session_duration", now - session.startTime)
            put("events", JsonArrayUtils.toJsonArray(tracker.getWholeSessionCustomEvents(session.sessionName, index)))
        }
        SdkStateHelper.getMetadataFile(true, session.sessionName, record).writeText(metadata.toString())
        // Only this record's time counts: started at 50,000 and finished at 61,000, it writes
        // "11000".
        SdkStateHelper.getDurationFile(true, session.sessionName, record).writeText((now - recordStartTime).toString())
        uploader.uploadRecording(session.sessionName, false, record)
    }

    // Views and classes masked in the capture

    fun addSensitiveView(view: View) = add(sensitiveViews, view)

    fun removeSensitiveView(view: View) = remove(sensitiveViews, view)

    fun excludeView(view: View) = add(excludedViews, view)

    fun includeView(view: View) = remove(excludedViews, view)

    fun ignoreClass(cls: Class<*>) {
        ignoredClasses.addIfAbsent(cls)
    }

    fun unignoreClass(cls: Class<*>) {
        ignoredClasses.remove(cls)
    }

    private fun add(views: MutableList<WeakReference<View>>, view: View) {
        // Views are compared by identity, and a view already held is not added again.
        if (views.none { it.get() === view }) views.add(WeakReference(view))
    }

    private fun remove(views: MutableList<WeakReference<View>>, view: View) {
        // References whose view is gone are pruned at the same time.
        views.removeAll { it.get() == null || it.get() === view }
    }

    fun setEventProperty(event: String, property: String, value: String) {
        // Setting the same property again replaces the earlier value.
        eventProperties.getOrPut(event) { ConcurrentHashMap() }[property] = value
    }

    /**
     * The properties set for custom events of the given name, or null when none are set.
     */
    fun getEventProperties(event: String): JSONObject? = eventProperties[event]?.let { JSONObject(it) }

    fun handleInterceptedEvent(event: InterceptedEvent) {
        Logger.debug(-1, TAG, "Intercepted request: url=[${event.getUrl()}] status=[${event.getStatusCode()}]")
    }

    companion object {
        private val TAG = SessionHandler::class.java.simpleName
    }
}
