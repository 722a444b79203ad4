/*
 * Wraps intercepted request data with start and end times. The JSON carries only status, method
 * and headers, while the URL, status code, start time and duration are read through getters.
 */
package com.cyvazo.sdk.smartlook.interceptors.headers

import com.cyvazo.sdk.smartlook.interceptors.data.InterceptedData
import com.cyvazo.sdk.smartlook.json.JsonSerializable
import com.cyvazo.sdk.smartlook.util.JsonArrayUtils
import org.json.JSONObject

/**
 * One intercepted HTTP request with its timing and outcome ("ok" or "error").
 */
class InterceptedEvent(
    private val startTime: Long,
    private val endTime: Long,
    private val status: String,
    private val data: InterceptedData
) : JsonSerializable {

    fun getStatusCode() = data.statusCode

    fun getStartTime() = startTime

    /**
     * For example, start 1200 and end 1450 give 250, in the units of the times passed in.
     */
    fun getDuration() = endTime - startTime

    fun getUrl() = data.url

    override fun toJson(): JSONObject = JSONObject().apply {
        put("status", status)
        put("method", data.method)
        put("headers", JsonArrayUtils.toJsonArray(data.headers))
    }
}
