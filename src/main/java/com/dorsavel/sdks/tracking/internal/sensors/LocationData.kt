/*
 * Holds one location fix: position, horizontal accuracy, speed and bearing with their accuracies,
 * vertical accuracy, a double timestamp beside elapsed-realtime nanoseconds, the provider name and
 * a mock flag.
 */
package com.dorsavel.sdks.tracking.internal.sensors

/**
 * Every field after the mock flag is nullable and defaults to null, so callers set only the extras
 * they have.
 */
internal data class LocationData(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val accuracy: Float,
    val speed: Float,
    val speedAccuracyMetersPerSecond: Float,
    val bearing: Float,
    val bearingAccuracyDegrees: Float,
    val verticalAccuracyMeters: Float,
    val timestamp: Double,
    val elapsedRealtimeNanos: Long,
    val provider: String,
    val isFromMockProvider: Boolean,
    // Extras
    val satelliteCount: Int? = null,
    val hdop: Float? = null,
    val vdop: Float? = null,
    val pdop: Float? = null,
    val floorLevel: Int? = null,
    val extras: Map<String, Any>? = null,
)
