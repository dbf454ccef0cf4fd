/*
 * Holds one sample of x, y and z values with sensor and wall-clock timestamps.
 */
package com.dorsavel.sdks.tracking.internal.sensors

internal data class MagData(
    val sensorTimestamp: Double,
    val wallClockTimestamp: Double,
    val x: Double,
    val y: Double,
    val z: Double,
)
