/*
 * Holds one uncalibrated magnetometer sample: the x, y and z readings, a bias value for each axis,
 * and two timestamps.
 */
package com.dorsavel.sdks.tracking.internal.sensors

data class MagUncalibratedData(
  val sensorTimestamp: Double,
  val wallClockTimestamp: Double,
  val x: Double,
  val y: Double,
  val z: Double,
  val biasX: Double,
  val biasY: Double,
  val biasZ: Double
)
