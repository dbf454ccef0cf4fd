/*
 * Holds one lux value stamped with both sensor and wall-clock times.
 */
package com.dorsavel.sdks.tracking.internal.sensors

data class LightData(
    val sensorTimestamp: Double,
    val wallClockTimestamp: Double,
    val lux: Double,
)
