/*
 * Runs as unique periodic WorkManager work: each run reads the persisted route, cancels its own
 * schedule when the route is inactive or has no stops, and otherwise starts the route on
 * TrackingService if the service reports it is not running. Once cancelled it stays off until
 * schedule is called again.
 */
package com.dorsavel.sdks.tracking.internal.geofence

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.dorsavel.sdks.tracking.internal.SDKLogger
import com.dorsavel.sdks.tracking.internal.TrackingService
import java.util.concurrent.TimeUnit

/**
 * Periodic worker that restarts the persisted active route when the `TrackingService` is not
 * running, and cancels itself once no active route with stops remains.
 */
internal class RouteWatchdogWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // A fresh store each run reads the persisted state, so the check works in a process that
        // WorkManager has just started.
        val store = RouteStore(applicationContext)
        // Nothing left to watch: cancel the watchdog.
        if (!store.isRouteActive() || store.currentStops().isEmpty()) {
            SDKLogger.d(TAG, "No active route; cancelling route watchdog.")
            cancel(applicationContext)
            return Result.success()
        }
        if (!TrackingService.isRunning()) {
            SDKLogger.i(TAG, "Watchdog: route active but service not running — re-asserting")
            TrackingService.startRoute(applicationContext)
        }
        // Success rather than retry; the next period checks again.
        return Result.success()
    }

    companion object {
        private const val TAG = "RouteWatchdog"
        /**
         * schedule and cancel must use this same name for cancel to find the work.
         */
        private const val UNIQUE_NAME = "doorstep_route_watchdog"

        /**
         * Schedule the watchdog every 15 minutes (WorkManager's minimum).
         * [ExistingPeriodicWorkPolicy.KEEP] makes this idempotent.
         */
        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<RouteWatchdogWorker>(
                15L, TimeUnit.MINUTES
            ).build()

            // With KEEP an existing schedule under this name is left as is, so repeated calls
            // don't reset its period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }

        /** Cancel the watchdog. */
        fun cancel(context: Context) {
            // Has no effect when nothing is scheduled under the name.
            WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_NAME)
        }
    }
}
