/*
 * Holds one proximity reading, with a near flag, a distance and two timestamps.
 */
package com.dorsavel.sdks.tracking.internal.sensors

data class ProximityData(
  val sensorTimestamp: Double,
  val wallClockTimestamp: Double,
  val near: Boolean,
  val distance: Double
)
