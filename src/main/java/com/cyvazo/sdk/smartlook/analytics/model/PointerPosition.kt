/*
 * Holds one pointer coordinate with a timestamp that defaults to the current time. It only
 * serializes to JSON, since no fromJson is defined, and toString prints that JSON or "undefined".
 */
package com.cyvazo.sdk.smartlook.analytics.model

import com.cyvazo.sdk.smartlook.json.JsonSerializable
import com.cyvazo.sdk.smartlook.util.BundleConverter
import org.json.JSONObject

data class PointerPosition @JvmOverloads constructor(
    var x: Int,
    var y: Int,
    var time: Long = System.currentTimeMillis()
) : JsonSerializable {

    override fun toJson() = JSONObject().apply {
        put("x", x)
        put("y", y)
        put("time", time)
    }

    override fun toString() = BundleConverter.convert(toJson()) ?: "undefined"
}
