/*
 * Holds one GNSS receiver clock reading as an immutable record that kotlinx.serialization can
 * encode and decode, with nullable fields for values that may be missing.
 */
package com.dorsavel.sdks.tracking.internal.sensors

import kotlinx.serialization.Serializable

/**
 * The generated serializer keys each property by its name, so renaming a field changes the encoded
 * form; only timeNanos, wallClockTimestamp and hardwareClockDiscontinuityCount can never be null.
 */
@Serializable
internal data class GnssClockMeasurement(
    val timeNanos: Long,
    val wallClockTimestamp: Double,
    val fullBiasNanos: Long?,
    val biasNanos: Double?,
    val biasUncertaintyNanos: Double?,
    val driftNanosPerSecond: Double?,
    val driftUncertaintyNanosPerSecond: Double?,
    val hardwareClockDiscontinuityCount: Int,
    val timeUncertaintyNanos: Double?,
    val elapsedRealtimeNanos: Long?,
    val elapsedRealtimeUncertaintyNanos: Double?,
    val leapSecond: Int?,
    val referenceCarrierFreqHzForLsb: Double?,
    val referenceCodeForLsb: String?,
    val referenceConstellationTypeForLsb: Int?,
    val gpsWeek: Int?,
    val gpsTimeOfWeek: Double?
)
