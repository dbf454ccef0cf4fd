/*
 * Serializable record of carrier frequency, constellation type and decibel level, each possibly
 * null.
 */
package com.dorsavel.sdks.tracking.internal.sensors

import kotlinx.serialization.Serializable

@Serializable
internal data class GnssAgc(
    val carrierFrequencyHz: Long?,
    val constellationType: Int?,
    val levelDb: Double?,
)
