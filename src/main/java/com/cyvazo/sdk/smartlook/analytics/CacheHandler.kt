package com.cyvazo.sdk.smartlook.analytics

import android.os.Handler
import android.os.Looper
import com.cyvazo.sdk.smartlook.api.CheckResponse
import com.cyvazo.sdk.smartlook.api.EventsRequest
import com.cyvazo.sdk.smartlook.api.InitResponse
import com.cyvazo.sdk.smartlook.core.ScreenInfo.BusinessDependencies
import com.cyvazo.sdk.smartlook.util.SdkStateHelper
import java.util.concurrent.TimeUnit

/**
 * Resends the sessions that an earlier run left on disk, one at a time: a check and an init for
 * the old session, then each of its records, then its remaining events in one batch; after that
 * its folder is deleted and the next leftover session follows.
 */
internal class CacheHandler {

    /**
     * Non-null while a resend is under way; clearCache resets it together with the three fields
     * below.
     */
    private var sessionName: String? = null
    private var checkResponse: CheckResponse? = null
    private var initResponse: InitResponse? = null
    private var currentRecord: String? = null

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    private val sessionHandler by lazy { BusinessDependencies.getSessionHandler() }
    private val syncManager by lazy { BusinessDependencies.getSessionSyncManager() }
    private val uploader by lazy { BusinessDependencies.getRecordingUploader() }

    fun getCheckResponse(): CheckResponse? = checkResponse

    /**
     * The old session's records all upload under the record id of its one init response.
     */
    fun getInitResponse(recordKey: String): InitResponse? = initResponse

    fun getLastSid(): String? = initResponse?.sid

    fun setCheckResponse(response: CheckResponse) {
        checkResponse = response
    }

    fun setInitResponse(response: InitResponse, recordKey: String) {
        initResponse = response
        // The init answer moves the resend on to the old session's first record.
        resendSession(false)
    }

    /**
     * Starts resending the oldest session folder other than the live session's, unless a resend
     * is under way.
     */
    fun restartSession() {
        if (sessionName != null) return
        val liveSession = sessionHandler.getSessionName()
        // The live session's folder is never picked, so a resend never touches what is being
        // recorded; a missing or empty folder ends the resend.
        val leftover = SdkStateHelper.getSessionFolder(true, true, "").listFiles()
            ?.filter { it.isDirectory && it.name != liveSession }
            ?.minByOrNull { it.lastModified() } ?: return
        sessionName = leftover.name
        syncManager.startSession(true)
    }

    /**
     * Sends the next piece of the old session. With [dropCurrent] the record sent last could not
     * be built and is deleted first.
     */
    fun resendSession(dropCurrent: Boolean) {
        val name = sessionName ?: return
        val dropped = currentRecord
        if (dropCurrent && dropped != null) {
            SdkStateHelper.delete(SdkStateHelper.getVideoFolder(true, false, name, dropped))
        }
        // Each call sends at most one record, the one with the smallest name.
        currentRecord = SdkStateHelper.getVideoFolder(true, false, name).list()?.minOrNull()
        currentRecord?.let {
            uploader.uploadRecording(name, true, it)
            // Events are sent only once no record folder is left.
            return
        }
        val eventFiles = SdkStateHelper.getBatchesFolder(true, false, name).walkTopDown().filter { it.isFile }.toList()
        val events = ArrayList(eventFiles.flatMap { SdkStateHelper.readEvents(it) })
        // With no events left, the session is finished without sending anything.
        if (events.isEmpty()) {
            clearCache()
        } else {
            uploader.uploadEventsBatch(null, eventFiles.toTypedArray(), EventsRequest(events), true, "0")
        }
    }

    /**
     * The old session is done with: its folder is deleted and the next leftover session follows.
     */
    fun clearCache() {
        sessionName?.let { SdkStateHelper.delete(SdkStateHelper.getSessionFolder(true, false, it)) }
        sessionName = null
        checkResponse = null
        initResponse = null
        currentRecord = null
        // Starts the next leftover session, so sessions are resent one after another until none
        // remain.
        restartSession()
    }

    fun fallback() = retryLater()

    /**
     * Tries the step that failed again after a while.
     */
    fun retryLater() {
        mainHandler.postDelayed({
            // The step that failed is read from which answers are still missing: no session, then
            // no check, then no init.
            when {
                sessionName == null -> restartSession()
                checkResponse == null -> syncManager.startSession(true)
                initResponse == null -> syncManager.syncSession(true)
                else -> resendSession(false)
            }
        }, RETRY_DELAY_MS)
    }

    companion object {
        /**
         * 60,000 ms.
         */
        private val RETRY_DELAY_MS = TimeUnit.MINUTES.toMillis(1)
    }
}
