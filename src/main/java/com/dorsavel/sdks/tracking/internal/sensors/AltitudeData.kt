/*
 * Pairs a relative altitude with a pressure value at a single timestamp.
 */
package com.dorsavel.sdks.tracking.internal.sensors

data class AltitudeData(
    val timestamp: Double,
    val relativeAltitude: Double,
    val pressure: Double
)
