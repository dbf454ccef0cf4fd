/*
 * Holds one reading: sensor and wall-clock timestamps plus three axis values.
 */
package com.dorsavel.sdks.tracking.internal.sensors

data class GyroData(
    val sensorTimestamp: Double,
    val wallClockTimestamp: Double,
    val x: Double,
    val y: Double,
    val z: Double,
)
