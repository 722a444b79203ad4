package com.cyvazo.sdk.smartlook.api

import com.cyvazo.sdk.smartlook.util.AppInfoProvider

/**
 * The recording server's address. The app gives it in its manifest:
 * `<meta-data android:name="com.cyvazo.sdk.smartlook.SERVER_HOST" android:value="https://..."/>`
 * inside `<application>`.
 */
class Server {

    fun getServerHost(): String = AppInfoProvider.application().applicationInfo.metaData?.getString(SERVER_HOST_KEY)
        ?: throw IllegalStateException("No recording server set: add the $SERVER_HOST_KEY meta-data to the app's manifest")

    companion object {
        const val SERVER_HOST_KEY = "com.cyvazo.sdk.smartlook.SERVER_HOST"
    }
}
