/*
 * Holds one pressure reading in hPa with its sensor and wall-clock timestamps.
 */
package com.dorsavel.sdks.tracking.internal.sensors

data class PressureData(
  val sensorTimestamp: Double,
  val wallClockTimestamp: Double,
  val pressureHpa: Double
)
