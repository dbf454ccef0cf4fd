/*
 * Record of x, y and z values with Double sensor and wall-clock timestamps, not marked
 * serializable.
 */
package com.dorsavel.sdks.tracking.internal.sensors

internal data class GravityData(val sensorTimestamp: Double, val wallClockTimestamp: Double, val x: Double, val y: Double, val z: Double)
