/*
 * Holds one multitouch sample: a list of pointer touches and a timestamp that defaults to the
 * current time in milliseconds. It maps to and from a JSON object keyed "touches" and "time".
 */
package com.cyvazo.sdk.smartlook.analytics.model

import com.cyvazo.sdk.smartlook.json.JsonDeserializer
import com.cyvazo.sdk.smartlook.json.JsonSerializable
import com.cyvazo.sdk.smartlook.util.JsonArrayUtils
import org.json.JSONException
import org.json.JSONObject

data class Multitouch @JvmOverloads constructor(
    var touches: List<PointerTouch>,
    var time: Long = System.currentTimeMillis()
) : JsonSerializable {

    override fun toJson(): JSONObject =
        JSONObject().apply {
            put("touches", JsonArrayUtils.toJsonArray(touches))
            put("time", time)
        }

    companion object : JsonDeserializer<Multitouch> {

        /**
         * Each array element is rebuilt by PointerTouch.fromJson; a missing or mistyped key throws
         * JSONException.
         */
        @Throws(JSONException::class)
        override fun fromJson(json: JSONObject) =
            Multitouch(
                JsonArrayUtils.toJsonObjects(json.getJSONArray("touches"))
                    .map { PointerTouch.fromJson(it) },
                json.getLong("time")
            )
    }

}
