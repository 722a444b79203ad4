package com.cyvazo.sdk.smartlook.analytics.error

import com.cyvazo.sdk.smartlook.core.ScreenInfo.BusinessDependencies
import com.cyvazo.sdk.smartlook.util.LogFormatter
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Records an uncaught exception as an error event with its stack trace and writes the pending
 * events to disk, then hands the exception to the handler that was set before.
 */
class CrashTrackingHandler {

    @Volatile
    private var registered = false

    @Synchronized
    fun register() {
        if (registered) return
        registered = true
        // The earlier handler is read before it is replaced, so the chain goes on to it.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val stackTrace = StringWriter().also { throwable.printStackTrace(PrintWriter(it)) }.toString()
                val tracker = BusinessDependencies.getTracker()
                tracker.trackCrashEvent(stackTrace)
                tracker.flush(true, true, BusinessDependencies.getSessionHandler().getSessionName())
            } catch (e: Exception) {
                LogFormatter.logException(-1, TAG, e)
            }
            previousHandler?.uncaughtException(thread, throwable)
        }
    }

    companion object {
        private val TAG = CrashTrackingHandler::class.java.simpleName
    }
}
