package com.dorsavel.sdks.tracking.internal

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.dorsavel.sdks.tracking.internal.geofence.RouteStore
import java.util.concurrent.TimeUnit

/**
 * Periodic worker that resumes persisted tracking sessions when the
 * `TrackingService` is not running, and cancels itself once neither an
 * in-flight session ([SessionRegistry]) nor an active route remains.
 */
internal class SessionWatchdogWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // Server-controlled switch (misc.sessionWatchdogEnabled); if the config
        // cannot be read, default to enabled.
        val watchdogOn = try {
            ConfigManager.current.misc.sessionWatchdogEnabled
        } catch (_: Exception) {
            true
        }
        // Success here leaves the periodic work scheduled, so a later run sees the switch turned
        // back on.
        if (!watchdogOn) return Result.success()

        val sessions = SessionRegistry.all(applicationContext)
        // An active route also keeps the watchdog alive.
        val routeActive = RouteStore(applicationContext).isRouteActive()
        // Nothing left to watch: cancel the watchdog.
        if (sessions.isEmpty() && !routeActive) {
            SDKLogger.d(TAG, "No in-flight sessions/route; cancelling session watchdog.")
            // Cancelling stops future runs; this run still returns success.
            cancel(applicationContext)
            return Result.success()
        }
        // Reached when a session or a route remains. The count logged below can be 0 when only a
        // route is active.
        if (!TrackingService.isRunning()) {
            // Service is not running: resume the persisted sessions.
            SDKLogger.i(TAG, "Watchdog: ${sessions.size} session(s) persisted but service not running — re-asserting")
            TrackingService.resumeSessions(applicationContext)
        }
        // Success rather than retry; the next period checks again.
        return Result.success()
    }

    companion object {
        private const val TAG = "SessionWatchdog"
        /**
         * schedule and cancel must use this same name for cancel to find the work.
         */
        private const val UNIQUE_NAME = "doorstep_session_watchdog"

        /**
         * Schedule the watchdog every 15 minutes. [ExistingPeriodicWorkPolicy.KEEP]
         * makes this idempotent; it will not reset the period of an
         * already-scheduled worker.
         */
        fun schedule(context: Context) {
            // WorkManager's minimum periodic interval is 15 minutes, so this cannot be set lower.
            val request = PeriodicWorkRequestBuilder<SessionWatchdogWorker>(
                15L, TimeUnit.MINUTES
            ).build()

            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }

        /** Cancel the watchdog. */
        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_NAME)
        }
    }
}
