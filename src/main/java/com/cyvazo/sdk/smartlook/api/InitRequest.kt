/*
 * Builds the init call's JSON body: the caller's key, vid and writer host plus app and device
 * details read once at construction.
 */
package com.cyvazo.sdk.smartlook.api

import com.cyvazo.sdk.smartlook.json.JsonSerializable
import com.cyvazo.sdk.smartlook.util.AppInfoProvider
import com.cyvazo.sdk.smartlook.util.DeviceMetrics
import org.json.JSONException
import org.json.JSONObject

internal data class InitRequest(private val apiKey: String?,
                                private val vid: String?,
                                private val writerHost: String?) : JsonSerializable {

    private val source = "mobile"
    private val version = AppInfoProvider.version()
    private val userAgent: String = AppInfoProvider.userAgent()
    /**
     * Screen sizes become Int, dropping any fraction.
     */
    private val deviceWidth = DeviceMetrics.screenWidth().toInt()
    private val deviceHeight = DeviceMetrics.screenHeight().toInt()

    @Throws(JSONException::class)
    override fun toJson() = JSONObject().apply {
        // A null value makes put drop the key, so a null apiKey, vid or writerHost is left out.
        put("key", apiKey)
        put("vid", vid)
        put("writerHost", writerHost)
        put("source", source)
        put("version", version)
        put("userAgent", userAgent)
        put("deviceWidth", deviceWidth)
        put("deviceHeight", deviceHeight)
    }
}
