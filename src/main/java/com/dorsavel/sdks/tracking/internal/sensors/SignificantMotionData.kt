/*
 * Holds one significant-motion event as a sensor timestamp paired with a wall-clock timestamp.
 */
package com.dorsavel.sdks.tracking.internal.sensors

data class SignificantMotionData(
    val sensorTimestamp: Double,
    val wallClockTimestamp: Double,
)
