/*
 * Holds location tracking settings as one serializable value, with a default for every property,
 * and exposes a shared all-defaults instance.
 */
package com.dorsavel.sdks.tracking.internal

import kotlinx.serialization.Serializable

/**
 * With kotlinx serialization, any property missing from the input takes the default shown here.
 */
@Serializable
data class LocationConfiguration(
    val enabled: Boolean = true,
    val gpsIntervalMs: Long = 500L,
    val networkIntervalMs: Long = 1000L,
    val minDistanceMeters: Float = 0f,
    val useNetworkProvider: Boolean = true,
    val provider: String = "gms",
    val batchMaxDelayMs: Long = 0L,
    val stallTimeoutMs: Long = 30_000L,
    val priority: String = "high_accuracy",
    val waitForAccurateLocation: Boolean = false,
    val granularity: String = "fine",
    val minUpdateIntervalMs: Long = 0L,
    val fields: LocationFieldsConfiguration = LocationFieldsConfiguration.default
) {
    companion object {
        /**
         * Equal to calling the constructor with no arguments.
         */
        val default = LocationConfiguration()
    }
}
