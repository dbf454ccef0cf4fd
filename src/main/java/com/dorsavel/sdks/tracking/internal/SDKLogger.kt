/*
 * Each level method writes the line to logcat first and then passes the same tag and message to
 * RemoteLogger, so one call feeds both sinks.
 */
package com.dorsavel.sdks.tracking.internal

import android.util.Log

/**
 * The SDK's log: every line goes to android.util.Log with the same arguments, and to
 * [RemoteLogger] (v and d as DEBUG, since SDKLogLevel has no VERBOSE).
 */
internal object SDKLogger {
    fun v(tag: String, msg: String) { Log.v(tag, msg); RemoteLogger.log(SDKLogLevel.DEBUG, tag, msg) }
    fun d(tag: String, msg: String) { Log.d(tag, msg); RemoteLogger.log(SDKLogLevel.DEBUG, tag, msg) }
    fun i(tag: String, msg: String) { Log.i(tag, msg); RemoteLogger.log(SDKLogLevel.INFO, tag, msg) }
    fun w(tag: String, msg: String) { Log.w(tag, msg); RemoteLogger.log(SDKLogLevel.WARNING, tag, msg) }
    /**
     * Logcat gets the throwable itself, the remote line only its toString after a colon: w(tag,
     * "Upload failed", IOException("timeout")) sends "Upload failed: java.io.IOException:
     * timeout".
     */
    fun w(tag: String, msg: String, throwable: Throwable) { Log.w(tag, msg, throwable); RemoteLogger.log(SDKLogLevel.WARNING, tag, "$msg: $throwable") }
    fun e(tag: String, msg: String) { Log.e(tag, msg); RemoteLogger.log(SDKLogLevel.ERROR, tag, msg) }
    fun e(tag: String, msg: String, throwable: Throwable) { Log.e(tag, msg, throwable); RemoteLogger.log(SDKLogLevel.ERROR, tag, "$msg: $throwable") }
}
