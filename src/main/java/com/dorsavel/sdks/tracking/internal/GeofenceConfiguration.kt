/*
 * Holds geofence tuning settings as an immutable serializable value whose every property has a
 * default, so a partly specified configuration still builds.
 */
package com.dorsavel.sdks.tracking.internal

import kotlinx.serialization.Serializable

/**
 * With defaults on all properties, kotlinx decoding fills absent keys from them;
 * sessionTimeoutSeconds, for example, comes to 120 * 60.0 = 7200.0 seconds.
 */
@Serializable
internal data class GeofenceConfiguration(
    val enabled: Boolean = true,
    val defaultRadiusMeters: Float = 250f,
    val maxActiveGeofences: Int = 95,
    val reRegisterThresholdMeters: Float = 1500f,
    val nearDistanceMeters: Float = 500f,
    val enterMaxAccuracyMeters: Float = 200f,
    val exitMaxAccuracyMeters: Float = 100f,
    val exitHysteresisMeters: Float = 50f,
    val exitDebounceFixes: Int = 2,
    val sessionTimeoutSeconds: Double = 120 * 60.0,
    val nearIntervalMs: Long = 5_000L,
    val farIntervalMs: Long = 30_000L,
    val nearPriority: String = "highAccuracy",
    val farPriority: String = "balancedPowerAccuracy",
    val fastestIntervalMs: Long = 5_000L,
    val responsivenessMs: Int = 30_000,
    val workQueueQosClass: String = "userInitiated"
) {
    companion object {
        /**
         * Shared instance built from the constructor defaults alone, equal to
         * GeofenceConfiguration() called with no arguments.
         */
        val default = GeofenceConfiguration()
    }
}
