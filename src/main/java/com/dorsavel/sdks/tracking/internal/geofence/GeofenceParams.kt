package com.dorsavel.sdks.tracking.internal.geofence

import com.dorsavel.sdks.tracking.internal.ConfigManager
import com.google.android.gms.location.Priority

/**
 * Runtime parameters for geofence registration and location listener tuning.
 *
 * Built from [ConfigManager] domain-typed configs.
 */
data class GeofenceParams(
    /** Entry geofence radius (meters). */
    val radiusM: Float = GeofenceConstants.RADIUS_M,

    /** Exit boundary (meters). */
    val exitRadiusM: Float = GeofenceConstants.EXIT_RADIUS_M,

    /** Max accuracy on entry fixes (meters). */
    val enterMaxAccuracyM: Float = GeofenceConstants.ENTER_MAX_ACCURACY_M,

    /** Max accuracy on exit fixes (meters). Ignore worse. */
    val exitMaxAccuracyM: Float = 100f,

    /** Consecutive exit fixes required before an exit is declared. */
    val exitDebounceFixes: Int = GeofenceConstants.EXIT_DEBOUNCE_FIXES,

    /** Distance to destination below which delivery is "near" (meters). */
    val nearDistanceM: Float = GeofenceConstants.NEAR_DISTANCE_M,

    /** Location update interval when delivery is near (ms). */
    val intervalNearMs: Long = GeofenceConstants.LOCATION_INTERVAL_NEAR_MS,

    /** Location update interval when delivery is far (ms). */
    val intervalFarMs: Long = GeofenceConstants.LOCATION_INTERVAL_FAR_MS,

    /** Geofence notification responsiveness (ms). */
    val responsivenessMs: Int = GeofenceConstants.NOTIFICATION_RESPONSIVENESS_MS,

    /** Max active geofences. */
    val maxActive: Int = GeofenceConstants.MAX_ACTIVE,

    /** Re-register when displacement from geocenter exceeds this (meters). */
    val reRegisterThresholdM: Float = GeofenceConstants.RE_REGISTER_THRESHOLD_M,

    /** Priority for near-destination location requests. */
    val nearPriority: Int = Priority.PRIORITY_HIGH_ACCURACY,

    /** Priority for far-from-destination location requests. */
    val farPriority: Int = Priority.PRIORITY_BALANCED_POWER_ACCURACY,

    /** Fastest interval for location updates (ms). */
    val fastestIntervalMs: Long = GeofenceConstants.LOCATION_FASTEST_MS,

    /** Session timeout (seconds). */
    val sessionTimeoutSeconds: Double = 7200.0,
) {
    companion object {
        /**
         * Build from [ConfigManager] geofence config, falling back to defaults when the config
         * is unavailable or the fastest interval is not positive.
         */
        fun fromRemoteConfig(): GeofenceParams {
            // Any exception while reading config yields a fully default instance rather than a
            // partial mix of remote and default values.
            val geo = try {
                ConfigManager.current.misc.geofence
            } catch (e: Exception) {
                // Null here and a null config both reach the same early return below.
                null
            } ?: return GeofenceParams()

            // Exit radius is the entry radius plus hysteresis, so a radius of 250 and hysteresis
            // of 50 give 300, matching the defaults. Only the fastest interval is range-checked; a
            // zero or negative value becomes 5000 ms, and the other values are taken as
            // configured.
            return GeofenceParams(
                radiusM = geo.defaultRadiusMeters,
                exitRadiusM = geo.defaultRadiusMeters + geo.exitHysteresisMeters,
                enterMaxAccuracyM = geo.enterMaxAccuracyMeters,
                exitMaxAccuracyM = geo.exitMaxAccuracyMeters,
                exitDebounceFixes = geo.exitDebounceFixes,
                nearDistanceM = geo.nearDistanceMeters,
                intervalNearMs = geo.nearIntervalMs,
                intervalFarMs = geo.farIntervalMs,
                responsivenessMs = geo.responsivenessMs,
                maxActive = geo.maxActiveGeofences,
                reRegisterThresholdM = geo.reRegisterThresholdMeters,
                nearPriority = resolvePriority(geo.nearPriority, Priority.PRIORITY_HIGH_ACCURACY),
                farPriority = resolvePriority(geo.farPriority, Priority.PRIORITY_BALANCED_POWER_ACCURACY),
                fastestIntervalMs = geo.fastestIntervalMs.takeIf { it > 0 } ?: GeofenceConstants.LOCATION_FASTEST_MS,
                sessionTimeoutSeconds = geo.sessionTimeoutSeconds,
            )
        }

        /** Parse a GMS priority string ("HighAccuracy") to the GMS int constant. */
        private fun resolvePriority(raw: String, fallback: Int): Int {
            // Matching ignores case, so "HighAccuracy" and "highaccuracy" both map. lowercase() is
            // locale-independent, so the match does not vary with device language. Any
            // unrecognized string gives the caller's fallback for that field.
            return when (raw.lowercase()) {
                "highaccuracy" -> Priority.PRIORITY_HIGH_ACCURACY
                "balancedpoweraccuracy" -> Priority.PRIORITY_BALANCED_POWER_ACCURACY
                "lowpower" -> Priority.PRIORITY_LOW_POWER
                "passive" -> Priority.PRIORITY_PASSIVE
                else -> fallback
            }
        }
    }
}
