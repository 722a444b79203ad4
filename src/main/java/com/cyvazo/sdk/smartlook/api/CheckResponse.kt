/*
 * Turns a check response between org.json objects and Kotlin values in both directions. The
 * companion `fromJson` needs the "options" and "consent" objects but treats "recording" and
 * "analytics" as optional, and it hands each one to the companion deserializer of its nested type.
 * It then sets the inherited `ok` flag. `toJson` writes the same keys back. Each nested type pairs
 * a `fromJson` with a `toJson` and has a `CONSISTENCY_LIST` of `JsonName` entries, in which the
 * flag is true exactly for the keys its `fromJson` reads with `opt` calls.
 */
package com.cyvazo.sdk.smartlook.api

import com.cyvazo.sdk.smartlook.json.JsonDeserializer
import com.cyvazo.sdk.smartlook.json.JsonName
import com.cyvazo.sdk.smartlook.json.JsonSerializable
import org.json.JSONObject

data class CheckResponse(
    val vid: String?,
    val recording: RecordingSettings?,
    val analytics: AnalyticsSettings?,
    val options: SDKOptions,
    val consent: Consent
) : BaseResponse(), JsonSerializable {

    companion object : JsonDeserializer<CheckResponse> {
        override fun fromJson(json: JSONObject): CheckResponse {
            val recordingJson = json.optJSONObject("recording")
            val analyticsJson = json.optJSONObject("analytics")
            // `getJSONObject` throws JSONException when "options" or "consent" is missing or is
            // not an object, so the whole parse fails. A missing "recording" or "analytics" just
            // gives null.
            val sdkOptionsJson = json.getJSONObject("options")
            val consentJson = json.getJSONObject("consent")
            return CheckResponse(
                vid = json.optString("vid", null),
                recording = recordingJson?.run(RecordingSettings.Companion::fromJson),
                analytics = analyticsJson?.run(AnalyticsSettings.Companion::fromJson),
                options = sdkOptionsJson.run(SDKOptions.Companion::fromJson),
                consent = consentJson.run(Consent.Companion::fromJson)
            ).apply {
                // `ok` lives in `BaseResponse` and is not a constructor parameter, so it has to be
                // set after construction. A missing "ok" reads as false.
                ok = json.optBoolean("ok", false)
            }
        }
    }

    /**
     * A null `recording` counts as not allowed, so the check is true only when the settings are
     * present and their `ok` is true.
     */
    fun isRecordingAllowed() = recording?.ok == true

    fun isAnalyticsAllowed() = analytics?.ok == true

    override fun toJson(): JSONObject = JSONObject().apply {
        put("ok", ok)
        put("vid", vid)
        // org.json's `put` with a null value removes the key, so absent settings are left out of
        // the output and parse back as null.
        put("recording", recording?.toJson())
        put("analytics", analytics?.toJson())
        put("options", options.toJson())
        put("consent", consent.toJson())
    }

    data class RecordingSettings(
        val ok: Boolean,
        val writerHost: String,
        val sensitive: Boolean?
    ) : JsonSerializable {

        companion object : JsonDeserializer<RecordingSettings> {

            /**
             * Only "sensitive" is marked true here, and it is the one key this deserializer reads
             * with `optBoolean`.
             */
            val CONSISTENCY_LIST = listOf(
                JsonName("ok", false),
                JsonName("writerHost", false),
                JsonName("sensitive", true)
            )

            override fun fromJson(json: JSONObject): RecordingSettings {
                return RecordingSettings(
                    ok = json.getBoolean("ok"),
                    writerHost = json.getString("writerHost"),
                    sensitive = json.optBoolean("sensitive")
                )
            }
        }

        override fun toJson(): JSONObject = JSONObject().apply {
            put("ok", ok)
            put("writerHost", writerHost)
            // A null `sensitive` is written as false, which matches what `fromJson` would produce
            // for a missing key.
            put("sensitive", sensitive ?: false)
        }
    }

    data class AnalyticsSettings(
        val ok: Boolean,
        val writerHost: String
    ) : JsonSerializable {

        companion object : JsonDeserializer<AnalyticsSettings> {

            val CONSISTENCY_LIST = listOf(
                JsonName("ok", false),
                JsonName("writerHost", false)
            )

            /**
             * Both keys are required. A missing "ok" or "writerHost", or one of the wrong type,
             * makes `getBoolean`/`getString` throw.
             */
            override fun fromJson(json: JSONObject): AnalyticsSettings {
                return AnalyticsSettings(
                    ok = json.getBoolean("ok"),
                    writerHost = json.getString("writerHost")
                )
            }
        }

        override fun toJson(): JSONObject = JSONObject().apply {
            put("ok", ok)
            put("writerHost", writerHost)
        }
    }

    data class SDKOptions(
        val storeGroup: String,
        val mobileFramerate: Int,
        val mobileBitrate: Int,
        val mobileTargetHeight: Int,
        val maxRecordDuration: Int,
        val mobileData: Boolean
    ) : JsonSerializable {

        companion object : JsonDeserializer<SDKOptions> {

            val CONSISTENCY_LIST = listOf(
                JsonName("storeGroup", false),
                JsonName("mobileFramerate", false),
                JsonName("mobileBitrate", false),
                JsonName("mobileTargetHeight", false),
                JsonName("maxRecordDuration", false),
                JsonName("mobileData", false)
            )

            /**
             * Every option is required. For example, a missing "mobileBitrate" makes `getInt`
             * throw, and that failure also aborts the outer `CheckResponse.fromJson`.
             */
            override fun fromJson(json: JSONObject): SDKOptions {
                return SDKOptions(
                    storeGroup = json.getString("storeGroup"),
                    mobileFramerate = json.getInt("mobileFramerate"),
                    mobileBitrate = json.getInt("mobileBitrate"),
                    mobileTargetHeight = json.getInt("mobileTargetHeight"),
                    maxRecordDuration = json.getInt("maxRecordDuration"),
                    mobileData = json.getBoolean("mobileData")
                )
            }
        }

        override fun toJson(): JSONObject = JSONObject().apply {
            put("storeGroup", storeGroup)
            put("mobileFramerate", mobileFramerate)
            put("mobileBitrate", mobileBitrate)
            put("mobileTargetHeight", mobileTargetHeight)
            put("maxRecordDuration", maxRecordDuration)
            put("mobileData", mobileData)
        }
    }

    data class Consent(
        val ip: Boolean = false,
        val api: Boolean = false,
        val forms: Boolean = false
    ) : JsonSerializable {

        companion object : JsonDeserializer<Consent> {

            val CONSISTENCY_LIST = listOf(
                JsonName("ip", true),
                JsonName("api", true),
                JsonName("forms", true)
            )

            /**
             * Every key is optional and falls back to false, matching the constructor defaults, so
             * `{}` parses to Consent(false, false, false).
             */
            override fun fromJson(json: JSONObject): Consent {
                return Consent(
                    ip = json.optBoolean("ip", false),
                    api = json.optBoolean("api", false),
                    forms = json.optBoolean("forms", false)
                )
            }
        }

        override fun toJson(): JSONObject = JSONObject().apply {
            put("ip", ip)
            put("api", api)
            put("forms", forms)
        }
    }
}
