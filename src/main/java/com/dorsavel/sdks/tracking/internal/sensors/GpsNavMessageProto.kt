/*
 * Serializable holder of a GpsEphemerisProto list plus an IonosphericModelProto that may be null.
 */
package com.dorsavel.sdks.tracking.internal.sensors

import kotlinx.serialization.Serializable

@Serializable
internal data class GpsNavMessageProto(
    val ephemerids: List<GpsEphemerisProto>,
    val iono: IonosphericModelProto?
)
