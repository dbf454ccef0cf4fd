/*
 * Records a named trigger event for a delivery through the network layer and reports the outcome
 * only via the callback.
 */
package com.dorsavel.sdks.tracking

import android.content.Context

import com.dorsavel.sdks.tracking.internal.DataHolder
import com.dorsavel.sdks.tracking.internal.SDKLogger

internal suspend fun recordEvent(deliveryId: String, ctx: Context, eventName: String, timestamp: Double?, callback: (Result<String>) -> Unit) {
    try {
        SDKLogger.i("DorsaVel", "Event recorded for $deliveryId")
        DataHolder.getInstance(ctx).dataManager.network.setTriggerEvent(deliveryId, eventName, timestamp)
        callback(Result.success("Event recorded for $deliveryId"))
    } catch (e: Exception) {
        // Exceptions from the instance lookup or network call end here, so the caller gets a
        // failure result instead.
        SDKLogger.e("DorsaVel", "Event failed for $deliveryId: ${e.message}", e)
        callback(Result.failure(e))
    }
}
