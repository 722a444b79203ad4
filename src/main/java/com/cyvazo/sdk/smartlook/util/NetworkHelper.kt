/*
 * Tells whether the active network is a connected Wi-Fi network, using the deprecated NetworkInfo
 * API.
 */
package com.cyvazo.sdk.smartlook.util

import android.content.Context
import android.net.ConnectivityManager

object NetworkHelper {

    @Suppress("DEPRECATION")
    @JvmStatic
    fun isWifiConnected(): Boolean {
        val manager = AppInfoProvider.application().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network means false.
        val network = manager.activeNetworkInfo ?: return false
        return network.isConnected && network.type == ConnectivityManager.TYPE_WIFI
    }
}
