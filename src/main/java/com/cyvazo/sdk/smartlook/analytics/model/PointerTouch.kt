/*
 * Describes a single touch pointer by x, y and id. It is converted to and from a JSON object with
 * those three keys, and Multitouch nests a list of these.
 */
package com.cyvazo.sdk.smartlook.analytics.model

import com.cyvazo.sdk.smartlook.json.JsonDeserializer
import com.cyvazo.sdk.smartlook.json.JsonSerializable
import org.json.JSONException
import org.json.JSONObject

data class PointerTouch(
        var x: Int,
        var y: Int,
        var id: Int
) : JsonSerializable {

    @Throws(JSONException::class)
    override fun toJson(): JSONObject =
            JSONObject().apply {
                put("x", x)
                put("y", y)
                put("id", id)
            }

    companion object : JsonDeserializer<PointerTouch> {

        /**
         * Throws JSONException if any of the three keys is missing or not an integer.
         */
        @Throws(JSONException::class)
        override fun fromJson(json: JSONObject) = PointerTouch(json.getInt("x"), json.getInt("y"), json.getInt("id"))
    }

}
