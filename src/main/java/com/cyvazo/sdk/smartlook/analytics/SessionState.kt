package com.cyvazo.sdk.smartlook.analytics

import com.cyvazo.sdk.smartlook.api.CheckResponse
import com.cyvazo.sdk.smartlook.api.InitResponse
import java.util.concurrent.ConcurrentHashMap

/**
 * One recording session: its name (also its folder's), start time, current record, the server's
 * check response and an init response for each record.
 */
internal class SessionState(val sessionName: String, val startTime: Long) {

    @Volatile
    var recordIndex = 0

    @Volatile
    var isInBackground = false

    @Volatile
    var checkResponse: CheckResponse? = null

    /**
     * The sid that the server gave in its last init response.
     */
    @Volatile
    var sessionId: String? = null
        private set

    /**
     * Keyed by the record index as a string.
     */
    private val initResponses = ConcurrentHashMap<String, InitResponse>()

    fun getInitResponse(recordKey: String): InitResponse? = initResponses[recordKey]

    fun setInitResponse(recordKey: String, response: InitResponse) {
        initResponses[recordKey] = response
        // The sid follows the latest init answer, whichever record it was for.
        sessionId = response.sid
    }
}
