/*
 * Holds one ambient temperature reading in Celsius with two timestamps.
 */
package com.dorsavel.sdks.tracking.internal.sensors

data class AmbientTemperatureData(
    val sensorTimestamp: Double,
    val wallClockTimestamp: Double,
    val temperatureC: Double
)
