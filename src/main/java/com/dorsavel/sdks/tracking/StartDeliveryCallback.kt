package com.dorsavel.sdks.tracking

import android.content.Context

import com.dorsavel.sdks.tracking.internal.SDKLogger
import com.dorsavel.sdks.tracking.internal.TrackingService
import com.dorsavel.sdks.tracking.internal.WifiPositioningService

/**
 * Callback for startDelivery() - updates activeDeliveries on success, cleanup on failure.
 * Only adds to activeDeliveries if the start succeeded.
 */
internal class StartDeliveryCallback(
    private val deliveryId: String,
    private val timeoutSeconds: Double?,
    private val callback: (Result<String>) -> Unit,
    private val ctx: Context
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        val error = result.exceptionOrNull()
        // Branching on exceptionOrNull guarantees the getOrThrow below cannot throw.
        if (error == null) {
            val response = result.getOrThrow()
            DorsaVel.activeDeliveries.add(deliveryId)
            DorsaVel.startingDeliveries.remove(deliveryId)
            // Schedule the session timeout for this delivery, if one was given.
            DorsaVel.scheduleSessionTimeoutIfNeeded(deliveryId, timeoutSeconds)
            DorsaVel.sendToWifiPositioning(ctx, WifiPositioningService.ACTION_START_WIFI_SCANNING, deliveryId)
            // The caller hears success only after both sets, the timeout and Wi-Fi positioning are updated.
            callback(Result.success(response))
        } else {
            // Both branches clear startingDeliveries; a failed start never adds the id to
            // activeDeliveries.
            DorsaVel.startingDeliveries.remove(deliveryId)
            // Defensive cleanup: send STOP to service
            DorsaVel.sendToService(ctx, TrackingService.ACTION_STOP, null, deliveryId, true)
            SDKLogger.e("DorsaVel", "Failed to start tracking for $deliveryId: ${error.message}", error)
            callback(Result.failure(error))
        }
    }
}
