/*
 * Turns a geofencing event carried by an intent into a tracking-service command, with the request
 * id of each triggering geofence passed on as a delivery id. Events with an error are logged and
 * dropped. Events with no triggers or no ids are dropped without logging, and events with an
 * unhandled transition are logged and dropped.
 */
package com.dorsavel.sdks.tracking.internal.geofence

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.dorsavel.sdks.tracking.internal.SDKLogger
import com.dorsavel.sdks.tracking.internal.TrackingService
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent

/**
 * Receives geofence transitions from Android Geofencing API
 * and forwards them to the TrackingService.
 */
class GeofenceBroadcastReceiver : BroadcastReceiver() {

    private companion object {
        const val TAG = "GeofenceReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // When no event can be read from the intent, the receiver returns without doing anything.
        val geofencingEvent = GeofencingEvent.fromIntent(intent) ?: return

        if (geofencingEvent.hasError()) {
            val errorCode = geofencingEvent.errorCode
            SDKLogger.e(TAG, "Geofence event error code: $errorCode")
            return
        }

        val transition = geofencingEvent.geofenceTransition
        val triggeredGeofences = geofencingEvent.triggeringGeofences ?: return
        // Null request ids are dropped, so triggered geofences with ids A and null yield the
        // single delivery id A.
        val deliveryIds = triggeredGeofences.mapNotNull { it.requestId }.toTypedArray()

        if (deliveryIds.isEmpty()) return

        // Only enter and exit map to service actions; any other transition, such as dwell, is
        // logged and ignored.
        val action = when (transition) {
            Geofence.GEOFENCE_TRANSITION_ENTER -> TrackingService.ACTION_GEOFENCE_ENTER
            Geofence.GEOFENCE_TRANSITION_EXIT -> TrackingService.ACTION_GEOFENCE_EXIT
            else -> {
                SDKLogger.w(TAG, "Unhandled geofence transition: $transition")
                return
            }
        }

        SDKLogger.i(TAG, "Transition=$transition for deliveries=${deliveryIds.toList()}")

        // Forward the transition and the triggering delivery ids to the tracking service.
        TrackingService.sendGeofenceTransition(context, action, deliveryIds)
    }
}
