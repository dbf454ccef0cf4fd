/*
 * Immutable per-satellite GNSS status record that kotlinx.serialization can encode and decode.
 */
package com.dorsavel.sdks.tracking.internal.sensors

import kotlinx.serialization.Serializable

/**
 * carrier_freq may be null, while every other field must have a value.
 */
@Serializable
data class GnssSatelliteStatus(
    val svid: Int,
    val constellation: Int,
    val cn0DbHz: Double,
    val elevationDegrees: Double,
    val azimuthDegrees: Double,
    val hasEphemeris: Boolean,
    val hasAlmanac: Boolean,
    val usedInFix: Boolean,
    val carrier_freq: Double?
)
