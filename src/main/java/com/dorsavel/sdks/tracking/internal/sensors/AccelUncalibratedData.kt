/*
 * Holds one uncalibrated three-axis sample with two timestamps and a per-axis bias estimate, kept
 * unsubtracted.
 */
package com.dorsavel.sdks.tracking.internal.sensors

data class AccelUncalibratedData(
    val sensorTimestamp: Double,
    val wallClockTimestamp: Double,
    val x: Double,  // uncalibrated
    val y: Double,
    val z: Double,
    val biasX: Double,  // bias estimate
    val biasY: Double,
    val biasZ: Double
)
