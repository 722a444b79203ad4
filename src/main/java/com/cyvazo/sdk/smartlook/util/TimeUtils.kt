package com.cyvazo.sdk.smartlook.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * A new formatter is made per call, as SimpleDateFormat is not thread-safe; Locale.US keeps ASCII
 * digits.
 */
object TimeUtils {

    /**
     * ISO 8601 in UTC with milliseconds, for example 1970-01-01T00:00:01.500Z for 1500.
     */
    @JvmStatic
    fun format(millis: Long): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(Date(millis))
}
