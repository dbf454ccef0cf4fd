/*
 * Reconciles the service's geofences for the stored stops around each non-null location, reading
 * geofence parameters from remote config on every call; null locations are ignored.
 */
package com.dorsavel.sdks.tracking.internal

import android.location.Location
import com.dorsavel.sdks.tracking.DeliveryStop
import com.dorsavel.sdks.tracking.internal.geofence.GeofenceParams

private class ReEvaluateByDistanceCallback(private val trackingService: TrackingService, private val stops: List<DeliveryStop>) : (Location?) -> Unit {
        override fun invoke(loc: Location?) {
            if (loc != null) trackingService.reconcileGeofences(loc, stops, GeofenceParams.fromRemoteConfig())
        }
    }
