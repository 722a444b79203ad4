/*
 * Parses a generic API reply into optional error and message texts plus the inherited ok flag.
 */
package com.cyvazo.sdk.smartlook.api

import com.cyvazo.sdk.smartlook.json.JsonDeserializer
import org.json.JSONException
import org.json.JSONObject

internal data class GeneralResponse(
        val error: String?,
        val message: String?
) : BaseResponse() {

    internal companion object : JsonDeserializer<GeneralResponse> {

        @Throws(JSONException::class)
        override fun fromJson(json: JSONObject): GeneralResponse {
            // Absent error or message give null, but a missing ok makes getBoolean throw
            // JSONException.
            return GeneralResponse(json.optString("error", null), json.optString("message", null)).apply { ok = json.getBoolean("ok") }
        }
    }
}
