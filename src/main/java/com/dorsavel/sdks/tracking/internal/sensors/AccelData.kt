/*
 * Holds one three-axis sample stamped with both a sensor timestamp and a wall-clock timestamp.
 */
package com.dorsavel.sdks.tracking.internal.sensors

data class AccelData(
    val sensorTimestamp: Double,
    val wallClockTimestamp: Double,
    val x: Double,
    val y: Double,
    val z: Double
)
