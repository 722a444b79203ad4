/*
 * Reads the debug flag from the SDK's preferences on each configuration request.
 */
package com.cyvazo.sdk.smartlook

import com.cyvazo.sdk.smartlook.util.SdkPreferences

object SdkCore {

    data class Configuration(val debugMode: Boolean)

    fun getConfiguration() = Configuration(SdkPreferences.isDebugMode())
}
