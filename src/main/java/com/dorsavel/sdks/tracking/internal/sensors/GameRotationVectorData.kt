/*
 * Holds one rotation quaternion sample stamped with both sensor time and wall-clock time.
 */
package com.dorsavel.sdks.tracking.internal.sensors

internal data class GameRotationVectorData(
    val sensorTimestamp: Double,
    val wallClockTimestamp: Double,
    // Rotation quaternion components
    val x: Double,
    val y: Double,
    val z: Double,
    val w: Double,
)
