/*
 * Holds one relative humidity reading, stamped with both a sensor time and a wall-clock time.
 */
package com.dorsavel.sdks.tracking.internal.sensors

data class RelativeHumidityData(
    val sensorTimestamp: Double,
    val wallClockTimestamp: Double,
    val humidityPercent: Double
)
