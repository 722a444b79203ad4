/*
 * Holds the sid, rid and play URL from an init reply; toJson writes the same four keys fromJson
 * reads, so its output parses back.
 */
package com.cyvazo.sdk.smartlook.api

import com.cyvazo.sdk.smartlook.json.JsonDeserializer
import com.cyvazo.sdk.smartlook.json.JsonName
import com.cyvazo.sdk.smartlook.json.JsonSerializable
import org.json.JSONObject

internal data class InitResponse(var sid: String?,
                                 var rid: String?,
                                 var playUrl: String?
) : BaseResponse(), JsonSerializable {

    override fun toJson() = JSONObject().apply {
        put("ok", ok)
        put("sid", sid)
        put("rid", rid)
        put("playUrl", playUrl)
    }

    internal companion object : JsonDeserializer<InitResponse> {

        /**
         * Names the four keys toJson writes, each flagged true.
         */
        val CONSISTENCY_LIST = listOf(
                JsonName("ok", true),
                JsonName("sid", true),
                JsonName("rid", true),
                JsonName("playUrl", true)
        )

        override fun fromJson(json: JSONObject): InitResponse {
            // Unlike GeneralResponse, a missing ok here yields false instead of throwing, and
            // absent strings become null.
            return InitResponse(json.optString("sid", null), json.optString("rid", null), json.optString("playUrl", null)).apply { ok = json.optBoolean("ok", false) }
        }
    }
}
