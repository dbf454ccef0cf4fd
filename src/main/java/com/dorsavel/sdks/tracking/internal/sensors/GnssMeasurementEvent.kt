/*
 * Bundles one GNSS snapshot: a timestamp, a clock reading and per-satellite measurements.
 */
package com.dorsavel.sdks.tracking.internal.sensors

import kotlinx.serialization.Serializable

/**
 * Each nested type here must also be serializable for kotlinx.serialization to generate this
 * serializer.
 */
@Serializable
internal data class GnssMeasurementEvent(
    val timestamp: Long,
    val clock: GnssClockMeasurement,
    val satellites: List<GnssSatelliteMeasurement>,
    val isFullTracking: Boolean?,   // may be null
    val agc: List<GnssAgc>?         // may be null
)
