package com.cyvazo.sdk.smartlook.util

import android.util.Log
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Prints the SDK's log lines. The first int of each call is the line's code; codes that the app
 * set as ignored are not printed.
 */
class Logger {

    companion object {
        private const val DEFAULT_TAG = "SDK"
        /**
         * Copy-on-write, so prints on any thread read the set without locking while it is
         * replaced.
         */
        private val ignoredCodes = CopyOnWriteArraySet<Int>()

        /**
         * Replaces the whole set; duplicates collapse, and an empty list ignores no code.
         */
        fun setIgnoredErrorCodes(codes: List<Int>) {
            ignoredCodes.clear()
            ignoredCodes.addAll(codes)
        }

        @JvmStatic
        fun log(code: Int, tag: String?, message: String) = print(Log.INFO, code, tag, message)

        @JvmStatic
        fun debug(code: Int, tag: String?, message: String) = print(Log.DEBUG, code, tag, message)

        @JvmStatic
        fun d(code: Int, tag: String?, message: String) = debug(code, tag, message)

        @JvmStatic
        fun info(code: Int, tag: String?, message: String) = print(Log.INFO, code, tag, message)

        @JvmStatic
        fun warn(code: Int, tag: String?, message: String) = print(Log.WARN, code, tag, message)

        /**
         * A null tag prints under DEFAULT_TAG.
         */
        private fun print(priority: Int, code: Int, tag: String?, message: String) {
            if (code !in ignoredCodes) {
                Log.println(priority, tag ?: DEFAULT_TAG, message)
            }
        }
    }
}
