/*
 * Gathers the host app's package name, version name and version code as JSON, and builds the SDK's
 * User-Agent text. Every call fetches the Application again by reflection. packageInfo turns any
 * lookup failure into null.
 */
package com.cyvazo.sdk.smartlook.util

import android.app.Application
import android.content.pm.PackageInfo
import android.os.Build
import org.json.JSONObject

/**
 * Facts about the host app; the app passes no Context, so the application is found through the
 * process's ActivityThread.
 */
class AppInfoProvider {

    /**
     * org.json drops a key whose value is null, so a failed package lookup leaves out versionName
     * and versionCode.
     */
    fun getAppInfo(): JSONObject = JSONObject().apply {
        put("packageName", application().packageName)
        put("versionName", version())
        put("versionCode", packageInfo()?.longVersionCode)
    }

    companion object {
        @JvmField
        val instance = AppInfoProvider()

        /**
         * currentApplication is static, so it is invoked with a null receiver.
         */
        @JvmStatic
        fun application(): Application = Class.forName("android.app.ActivityThread")
            .getMethod("currentApplication")
            .invoke(null) as Application

        @JvmStatic
        fun version(): String? = packageInfo()?.versionName

        @JvmStatic
        fun userAgent(): String =
            "CyvazoSDK/${SdkPreferences.getSdkVersion()} (Android ${Build.VERSION.RELEASE}; ${Build.MANUFACTURER} ${Build.MODEL})"

        @JvmStatic
        fun getUserAgent(): String = userAgent()

        private fun packageInfo(): PackageInfo? = try {
            application().let { it.packageManager.getPackageInfo(it.packageName, 0) }
        } catch (e: Exception) {
            null
        }
    }
}
