/*
 * Holds one linear-acceleration sample: x, y and z values with sensor and wall-clock timestamps.
 */
package com.dorsavel.sdks.tracking.internal.sensors

internal data class LinearAccelData(
    val sensorTimestamp: Double,
    val wallClockTimestamp: Double,
    val x: Double,
    val y: Double,
    val z: Double,
)
