/*
 * Serializable snapshot of a list of satellite statuses, stamped with a Long timestamp and a
 * Double wall-clock time.
 */
package com.dorsavel.sdks.tracking.internal.sensors

import kotlinx.serialization.Serializable

@Serializable
internal data class GnssStatusEvent(
    val timestamp: Long,
    val wallClockTimestamp: Double,
    val satellites: List<GnssSatelliteStatus>
)
