package com.dorsavel.sdks.tracking.internal.geofence

/**
 * Centralized configuration constants for the geofence system.
 */
internal object GeofenceConstants {
    /** Anti-flap cooldown: no geofence re-ENTER accepted for this period (10 min). */
    const val RE_ENTER_COOLDOWN_MS = 600_000L

    /** Default geofence radius in meters. */
    const val RADIUS_M = 250f

    /** Maximum number of active geofences. */
    const val MAX_ACTIVE = 95

    /** Minimum distance drift in meters before re-registering a geofence. */
    const val RE_REGISTER_THRESHOLD_M = 1500f

    /** Exit radius in meters. */
    const val EXIT_RADIUS_M = 300f

    /** Consecutive GPS fixes outside the exit radius required before firing EXIT. */
    const val EXIT_DEBOUNCE_FIXES = 2

    /** Minimum GPS accuracy in meters for a fix to be trusted. */
    const val MIN_FIX_ACCURACY_M = 100f

    /** Maximum horizontal accuracy for a geofence ENTER to be accepted (meters). */
    const val ENTER_MAX_ACCURACY_M = 200f

    /** Distance threshold to switch to high-frequency GPS. */
    const val NEAR_DISTANCE_M = 500f

    /** GPS interval when near delivery (5 seconds). */
    const val LOCATION_INTERVAL_NEAR_MS = 5_000L

    /** GPS interval when far from delivery (30 seconds). */
    const val LOCATION_INTERVAL_FAR_MS = 30_000L

    /** Geofence notification responsiveness in milliseconds. */
    const val NOTIFICATION_RESPONSIVENESS_MS = 30_000

    /** Fastest update interval in milliseconds. */
    const val LOCATION_FASTEST_MS = 5_000L

    /** Broadcast action for geofence events. */
    const val ACTION_GEOFENCE_EVENT = "com.dorsavel.sdks.tracking.geofence.ACTION_GEOFENCE_EVENT"
}
