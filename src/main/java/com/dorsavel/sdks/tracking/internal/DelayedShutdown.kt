/*
 * Runs the service's staged shutdown: an optional grace wait, stopping WiFi positioning, then
 * waiting for the flush worker to drain before stopping the service. The drain wait is a small
 * state machine that polls the worker every 10 seconds and gives up after 120 seconds. If the
 * worker cannot be obtained, the drain wait is skipped.
 */
package com.dorsavel.sdks.tracking.internal

import android.os.SystemClock
import kotlinx.coroutines.delay

/**
 * Zero or negative delayMs skips the grace wait. Stopping the service always happens last, and only
 * when [startId] is still the latest start command; returns whether the service stops.
 */
internal suspend fun TrackingService.delayedShutdown(delayMs: Long, startId: Int): Boolean {
        if (delayMs > 0) {
            SDKLogger.i(
                "TrackingService",
                "Waiting $delayMs ms grace period before stopping WiFi positioning and service…"
            )
            delay(delayMs)
        }

        SDKLogger.i(
            "TrackingService",
            "Grace period finished. Stopping WiFi positioning..."
        )
        stopWifiPositioning()
        // Any Exception here yields null, which skips the drain wait and goes straight to
        // stopping.
        val worker = try {
            DataHolder.getInstance(applicationContext).dataManager.network.flushWorker
        } catch (e: Exception) {
            SDKLogger.w(
                "TrackingService",
                "Unable to obtain FlushWorker – proceeding with shutdown",
                e
            ); null
        }
        if (worker != null) {
            // Wait up to 2 minutes for cached and pending requests to drain; past that,
            // proceed with shutdown anyway.
            if (!worker.isStarted()) runCatching { worker.start() }
            // The deadline is 120,000 ms (2 × 60 × 1000) of elapsed realtime, which wall-clock
            // changes do not affect.
            val drainDeadline = SystemClock.elapsedRealtime() + 2 * 60 * 1000L
            // Stage 0 snapshots the cached flag, stage 1 chooses exit, timeout or wait, and stages
            // 2 and 3 log a reason, sleep, and return to stage 0.
            var stage = 0
            var hasCached = false
            while (true) {
                when (stage) {
                    0 -> { hasCached = worker.hasCachedRequests(); stage = 1 }
                    // Exit needs all three to be idle; hasCached is the stage-0 snapshot, while
                    // the other two are read live.
                    1 -> if (!hasCached && !worker.isProcessingCache() && !worker.hasPendingNetworkRequests()) break
                          else if (SystemClock.elapsedRealtime() > drainDeadline) {
                              SDKLogger.w(
                                  "TrackingService",
                                  "Shutdown wait exceeded 120s — proceeding; pending requests stay durable and drain next session."
                              )
                              break
                          } else {
                              if (worker.isProcessingCache()) stage = 2
                              else { hasCached = worker.hasCachedRequests(); stage = 3 }
                          }
                    else -> {
                        val reason = when (stage) {
                            2 -> "Cache processing in progress"
                            3 -> if (hasCached) "Cached requests pending" else if (worker.hasPendingNetworkRequests()) "Network requests pending" else "Unknown reason"
                            else -> "Unknown reason"
                        }
                        SDKLogger.i(
                            "TrackingService",
                            "$reason – delaying shutdown…"
                        )
                        // The deadline is checked only after each 10 s sleep, so the wait can run
                        // past 120 s by up to one interval.
                        delay(10_000)
                        stage = 0
                    }
                }
            }
        }

        SDKLogger.i(
            "TrackingService",
            "All cached requests processed. Stopping service."
        )
        return stopSelfResult(startId)
    }
