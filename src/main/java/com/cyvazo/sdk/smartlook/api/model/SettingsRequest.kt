/*
 * The API key goes out under "key"; org.json's put with a null session name or version removes
 * that key rather than writing null.
 */
package com.cyvazo.sdk.smartlook.api.model

import com.cyvazo.sdk.smartlook.json.JsonSerializable
import org.json.JSONObject

data class SettingsRequest(
    val apiKey: String,
    val sessionName: String?,
    val sdkVersion: String?
) : JsonSerializable {

    override fun toJson(): JSONObject = JSONObject().apply {
        put("key", apiKey)
        put("sessionName", sessionName)
        put("sdkVersion", sdkVersion)
    }
}
