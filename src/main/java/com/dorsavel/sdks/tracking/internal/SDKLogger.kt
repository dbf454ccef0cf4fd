package com.dorsavel.sdks.tracking.internal

import android.util.Log

/** The SDK's log: every line goes to android.util.Log with the same arguments. */
internal object SDKLogger {
    fun v(tag: String, msg: String) { Log.v(tag, msg) }
    fun d(tag: String, msg: String) { Log.d(tag, msg) }
    fun i(tag: String, msg: String) { Log.i(tag, msg) }
    fun w(tag: String, msg: String) { Log.w(tag, msg) }
    fun w(tag: String, msg: String, throwable: Throwable) { Log.w(tag, msg, throwable) }
    fun e(tag: String, msg: String) { Log.e(tag, msg) }
    fun e(tag: String, msg: String, throwable: Throwable) { Log.e(tag, msg, throwable) }
}
