/*
 * Builds the check request's device description from the OS build, app version, default locale and
 * screen size. Values are read each time toJson runs, so a changed locale shows in the next call.
 */
package com.cyvazo.sdk.smartlook.api

import android.os.Build
import com.cyvazo.sdk.smartlook.json.JsonSerializable
import com.cyvazo.sdk.smartlook.util.AppInfoProvider
import com.cyvazo.sdk.smartlook.util.DeviceMetrics
import org.json.JSONObject
import java.util.Locale

/**
 * Facts about the device and the app, sent with the check request.
 */
class UserMetadata : JsonSerializable {

    override fun toJson(): JSONObject = JSONObject().apply {
        put("platform", "android")
        put("osVersion", Build.VERSION.RELEASE)
        put("sdkInt", Build.VERSION.SDK_INT)
        put("manufacturer", Build.MANUFACTURER)
        put("model", Build.MODEL)
        put("appVersion", AppInfoProvider.version())
        put("locale", Locale.getDefault().toString())
        // toInt drops any fraction of the screen dimensions.
        put("screenWidth", DeviceMetrics.screenWidth().toInt())
        put("screenHeight", DeviceMetrics.screenHeight().toInt())
    }
}
