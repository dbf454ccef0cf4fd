package com.dorsavel.sdks.tracking.internal.sensors

import android.os.Handler
import android.os.HandlerThread

/**
 * Shared `HandlerThread` for auxiliary-sensor callbacks, so they run
 * off the main thread.
 */
internal object SensorCallbackThread {
    /** Created lazily; the thread is started on first access. */
    val handler: Handler by lazy {
        // start() must run before reading looper, which stays null on an unstarted thread; lazy
        // ensures one thread.
        HandlerThread(
            "DorsaVel-AuxSensors",
            android.os.Process.THREAD_PRIORITY_FOREGROUND,
        ).also { it.start() }.let { Handler(it.looper) }
    }
}
