/*
 * Serializes vid, sid and referer data of an update call to JSON.
 */
package com.cyvazo.sdk.smartlook.api

import com.cyvazo.sdk.smartlook.json.JsonSerializable
import org.json.JSONException
import org.json.JSONObject

internal data class UpdateRequest(
        var vid: String?,
        var sid: String?,
        var refererValue: String?,
        var refererSource: String?
) : JsonSerializable {

    @Throws(JSONException::class)
    override fun toJson() = JSONObject().apply {
        put("vid", vid)
        put("sid", sid)
        // Referer fields go out as referer and referer_source; any null value omits its key.
        put("referer", refererValue)
        put("referer_source", refererSource)
    }
}
