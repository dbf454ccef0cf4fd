package com.dorsavel.sdks.tracking.internal.sensors

import kotlinx.serialization.Serializable

/**
 * Per-satellite ECEF position and velocity, with the satellite clock
 * bias and drift.
 */
@Serializable
data class SatellitePositionVelocity(
    val svid: Int,
    val positionECEF: Vector3D,
    val velocityECEF: Vector3D,
    val clockBias: Double,
    val clockDrift: Double,
)
