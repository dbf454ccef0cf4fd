/*
 * Holds a rotation quaternion reading paired with its sensor timestamp and wall-clock timestamp.
 */
package com.dorsavel.sdks.tracking.internal.sensors

internal data class GeomagneticRotationVectorData(
    val sensorTimestamp: Double,
    val wallClockTimestamp: Double,
    // Rotation quaternion components
    val x: Double,
    val y: Double,
    val z: Double,
    val w: Double,
)
