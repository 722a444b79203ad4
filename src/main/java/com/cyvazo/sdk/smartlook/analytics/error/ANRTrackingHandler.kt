package com.cyvazo.sdk.smartlook.analytics.error

import android.os.Handler
import android.os.Looper
import com.cyvazo.sdk.smartlook.core.ScreenInfo.BusinessDependencies
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A watchdog thread that posts a tick to the main thread and waits; when the tick has not run
 * after the limit, the main thread is stuck and its stack is recorded once as an ANR event.
 */
class ANRTrackingHandler {

    private var watchdog: Thread? = null

    @Synchronized
    fun register() {
        // One watchdog per instance; later calls do nothing.
        if (watchdog != null) return
        watchdog = Thread({ watch() }, "sdk-anr-watchdog").apply {
            // A daemon thread, so the watchdog does not keep the process alive.
            isDaemon = true
            start()
        }
    }

    private fun watch() {
        val mainHandler = Handler(Looper.getMainLooper())
        val answered = AtomicBoolean(true)
        var reported = false
        while (true) {
            // A new tick is posted only after the last one has run, so a stuck main thread has
            // exactly one tick pending.
            if (answered.get()) {
                reported = false
                answered.set(false)
                mainHandler.post { answered.set(true) }
            }
            try {
                Thread.sleep(ANR_LIMIT_MS)
            } catch (e: InterruptedException) {
                return
            }
            // Each stall is reported once; the flag resets when the main thread answers again.
            if (!answered.get() && !reported) {
                reported = true
                val mainStack = Looper.getMainLooper().thread.stackTrace.joinToString("\n") { "\tat $it" }
                BusinessDependencies.getTracker().trackAnrEvent(mainStack)
            }
        }
    }

    companion object {
        private const val ANR_LIMIT_MS = 5_000L
    }
}
