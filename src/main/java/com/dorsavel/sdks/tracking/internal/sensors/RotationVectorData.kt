/*
 * Holds one rotation vector sample: four components, plus a sensor timestamp and a wall-clock
 * timestamp.
 */
package com.dorsavel.sdks.tracking.internal.sensors

data class RotationVectorData(
    val sensorTimestamp: Double,
    val wallClockTimestamp: Double,
    val x: Double, val y: Double, val z: Double, val w: Double
)
