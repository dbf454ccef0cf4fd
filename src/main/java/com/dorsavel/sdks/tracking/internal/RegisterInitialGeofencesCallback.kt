/*
 * Passes the stored stops and each received location to the geofence manager's registerNearest;
 * the location parameter is non-null.
 */
package com.dorsavel.sdks.tracking.internal

import android.location.Location
import com.dorsavel.sdks.tracking.DeliveryStop
import com.dorsavel.sdks.tracking.internal.geofence.GeofenceManager

private class RegisterInitialGeofencesCallback(private val gm: GeofenceManager, private val stops: List<DeliveryStop>) : (Location) -> Unit {
        override fun invoke(last: Location) { gm.registerNearest(stops, last) }
    }
