/*
 * Groups session, device and timestamp identifiers with lists of GNSS events, navigation messages,
 * ephemerides and satellite positions into one kotlinx-serializable record.
 */
package com.dorsavel.sdks.tracking.internal.sensors

import kotlinx.serialization.Serializable

@Serializable
internal data class GnssDataPackage(
    val sessionId: String,
    val deviceId: String,
    val timestampMs: Long,
    val measurementEvents: List<GnssMeasurementEvent>,
    val statusEvents: List<GnssStatusEvent>,
    val navigationMessages: List<GnssNavigationMessage>,
    val ephemerides: List<GpsEphemerisProto>,
    val satellitePositions: List<SatellitePositionVelocity>
)
