/*
 * Same shape as GyroData, with a drift value kept beside each axis value.
 */
package com.dorsavel.sdks.tracking.internal.sensors

data class GyroUncalibratedData(
    val sensorTimestamp: Double,
    val wallClockTimestamp: Double,
    val x: Double,
    val y: Double,
    val z: Double,
    val driftX: Double,
    val driftY: Double,
    val driftZ: Double,
)
