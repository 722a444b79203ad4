/*
 * Pairs an orientation integer with a timestamp. It round-trips through JSON under the keys "time"
 * and "orientation", and toString renders that same JSON.
 */
package com.cyvazo.sdk.smartlook.analytics.model

import com.cyvazo.sdk.smartlook.json.JsonDeserializer
import com.cyvazo.sdk.smartlook.json.JsonSerializable
import com.cyvazo.sdk.smartlook.util.BundleConverter
import org.json.JSONException
import org.json.JSONObject

data class Orientation(
        var time: Long,
        var orientation: Int
) : JsonSerializable {

    override fun toJson() =
            JSONObject().apply {
                put("time", time)
                put("orientation", orientation)
            }

    /**
     * Returns the literal "undefined" when BundleConverter.convert returns null, so toString never
     * yields null.
     */
    override fun toString() = BundleConverter.convert(toJson()) ?: "undefined"

    companion object : JsonDeserializer<Orientation> {

        /**
         * Both keys are required; getLong and getInt throw JSONException when either is absent or
         * not numeric.
         */
        @Throws(JSONException::class)
        override fun fromJson(json: JSONObject) = Orientation(json.getLong("time"), json.getInt("orientation"))
    }
}
