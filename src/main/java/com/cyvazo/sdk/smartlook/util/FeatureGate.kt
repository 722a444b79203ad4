package com.cyvazo.sdk.smartlook.util

import com.cyvazo.sdk.smartlook.SdkCore

/**
 * Frame metrics are a debugging aid: they run only in debug mode.
 */
object FeatureGate {

    /**
     * Only debugMode decides; no other configuration field turns frame metrics on.
     */
    fun isEnabled(configuration: SdkCore.Configuration): Boolean = configuration.debugMode
}
