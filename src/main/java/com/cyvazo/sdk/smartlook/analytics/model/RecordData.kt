/*
 * Describes one recorded session by index and formatted start and close times, serialized to JSON
 * under the same three names. The secondary constructor and fromRecordJSON turn raw Long times
 * into those strings with TimeUtils.format.
 */
package com.cyvazo.sdk.smartlook.analytics.model

import com.cyvazo.sdk.smartlook.json.JsonSerializable
import com.cyvazo.sdk.smartlook.util.TimeUtils
import org.json.JSONException
import org.json.JSONObject

data class RecordData(
        val index: Int,
        val timeStart: String,
        val timeClose: String) : JsonSerializable {

    /**
     * Integer.parseInt turns "3" into index 3 and throws NumberFormatException for a non-numeric
     * index string. Both times pass through the same formatter, so the two strings share one
     * format.
     */
    constructor(index: String, timeStart: Long, timeClose: Long) :
            this(Integer.parseInt(index), TimeUtils.format(timeStart), TimeUtils.format(timeClose))

    @Throws(JSONException::class)
    override fun toJson(): JSONObject =
            JSONObject().apply {
                put("index", index)
                put("timeStart", timeStart)
                put("timeClose", timeClose)
            }

    companion object {

        /**
         * The close time is the start plus "session_duration", formatted with the same
         * TimeUtils.format as the start value.
         */
        @Throws(JSONException::class)
        fun fromRecordJSON(index: String, json: JSONObject) =
            RecordData(index, json.getLong("session_start"), json.getLong("session_start") + json.getLong("session_duration"))

    }
}
