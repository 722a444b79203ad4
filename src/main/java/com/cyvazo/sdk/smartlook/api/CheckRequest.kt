/*
 * Serializes a check request's key, identifiers, user properties, metadata, user agent and a fixed
 * source tag into one JSON object.
 */
package com.cyvazo.sdk.smartlook.api

import com.cyvazo.sdk.smartlook.json.JsonSerializable
import com.cyvazo.sdk.smartlook.util.AppInfoProvider
import org.json.JSONObject

data class CheckRequest(
    val apiKey: String,
    val vid: String,
    val uid: String,
    val userProps: String
) : JsonSerializable {

    /**
     * Being body properties, these are left out of the data class's equals, hashCode and copy, so
     * a copy gets fresh defaults.
     */
    var userMetadata: UserMetadata = UserMetadata()
    var userAgent: String = AppInfoProvider.getUserAgent()

    val source: String = "mobile"

    override fun toJson(): JSONObject {
        return JSONObject().apply {
            put("key", apiKey)
            put("vid", vid)
            put("uid", uid)
            put("user_props", userProps)
            // Metadata is nested as its own JSON object under "props".
            put("props", userMetadata.toJson())
            put("userAgent", userAgent)
            put("source", source)
        }
    }
}
