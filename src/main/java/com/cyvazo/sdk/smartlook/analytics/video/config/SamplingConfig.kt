package com.cyvazo.sdk.smartlook.analytics.video.config

import com.cyvazo.sdk.smartlook.api.CheckResponse

/**
 * The screen capture's frame rate, in frames per second. Setup, the app and the server's options
 * each set it; the last one set counts.
 */
object SamplingConfig {

    private const val DEFAULT_RATE = 2

    @Volatile
    private var rate = DEFAULT_RATE

    /**
     * A null or non-positive rate keeps the current one.
     */
    @JvmStatic
    fun setRate(rate: Int?) {
        // For example, setRate(0) or setRate(null) keeps the current rate, which starts at 2.
        if (rate != null && rate > 0) this.rate = rate
    }

    @JvmStatic
    fun apply(options: CheckResponse.SDKOptions) = setRate(options.mobileFramerate)

    @JvmStatic
    fun getRate(): Int = rate
}
