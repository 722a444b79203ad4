package com.cyvazo.sdk.smartlook.util

import android.content.Context
import android.content.res.Resources
import android.util.DisplayMetrics
import android.view.WindowManager

/**
 * The display's density and size in pixels, and its rotation.
 */
object DeviceMetrics {

    /**
     * Read from the system resources on every access; nothing is cached.
     */
    private val metrics: DisplayMetrics
        get() = Resources.getSystem().displayMetrics

    @JvmStatic
    fun density(): Float = metrics.density

    @JvmStatic
    fun screenWidth(): Float = metrics.widthPixels.toFloat()

    @JvmStatic
    fun screenHeight(): Float = metrics.heightPixels.toFloat()

    /**
     * Same value as screenHeight, as an Int rather than a Float.
     */
    @JvmStatic
    fun getScreenHeight(): Int = metrics.heightPixels

    /**
     * The display rotation (0 for the natural orientation), or null when no display can be read.
     */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun getRotation(): Int? = try {
        (AppInfoProvider.application().getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
    } catch (e: Exception) {
        null
    }
}
