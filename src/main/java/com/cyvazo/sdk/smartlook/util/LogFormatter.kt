/*
 * Stack traces are logged at warn level and lists at debug level. formatJson and formatEvent only
 * build strings.
 */
package com.cyvazo.sdk.smartlook.util

import com.cyvazo.sdk.smartlook.json.JsonSerializable
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Turns exceptions, lists and models into log text and hands it to [Logger] under the given code.
 */
object LogFormatter {

    @JvmStatic
    fun log(code: Int, tag: String?, throwable: Throwable) {
        val trace = StringWriter()
        // Causes and suppressed exceptions are printed too, so the whole chain becomes one
        // message.
        throwable.printStackTrace(PrintWriter(trace))
        Logger.warn(code, tag, trace.toString())
    }

    @JvmStatic
    fun logException(code: Int, tag: String?, throwable: Throwable) = log(code, tag, throwable)

    @JvmStatic
    fun logList(code: Int, tag: String?, items: List<*>, format: String) {
        // The joined list is the single format argument: "Ids: %s" with [1, 2] prints "Ids: 1, 2".
        Logger.debug(code, tag, String.format(format, items.joinToString()))
    }

    @JvmStatic
    fun formatJson(serializable: JsonSerializable): String = serializable.toJson().toString()

    @JvmStatic
    fun formatEvent(eventName: String, event: Any?): String = "$eventName: $event"
}
