package com.dorsavel.sdks.tracking

import kotlinx.serialization.Serializable

/**
 * Optional route geofence tuning. Every field has a default.
 */
@Serializable
data class RouteGeofenceOptions(
    /** Default radius in metres. Default 250. */
    val defaultRadiusMeters: Double = 250.0,
    /** Timeout, in seconds. Default null. */
    val timeoutSeconds: Double? = null,
    /** Seconds after a drop-off before stopping automatically. Default null. */
    val autoStopAfterDropoffSeconds: Double? = null,
    /** Manual foreground mode. Default false. */
    val manualForeground: Boolean = false,
)
