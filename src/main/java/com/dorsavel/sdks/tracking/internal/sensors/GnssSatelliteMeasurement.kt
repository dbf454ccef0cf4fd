package com.dorsavel.sdks.tracking.internal.sensors

import kotlinx.serialization.Serializable

/**
 * Property names are the serialized keys, so renaming any of them, snrInDb included, changes the
 * encoded output. Nullable fields have no defaults, so with default settings a decoder needs every
 * key present, even when its value is null.
 */
@Serializable
internal data class GnssSatelliteMeasurement(
    // Basic Identity
    val svid: Int,
    val constellation: Int,
    // Timing Info
    val timeOffsetNanos: Double,
    val state: Int,
    val receivedSvTimeNanos: Long,
    val receivedSvTimeUncertaintyNanos: Long,
    val cn0DbHz: Double,
    val basebandCn0DbHz: Double?,
    val pseudorangeRateMetersPerSecond: Double,
    val pseudorangeRateUncertaintyMetersPerSecond: Double,
    // Accumulated Delta Range
    val accumulatedDeltaRangeMeters: Double,
    val accumulatedDeltaRangeState: Int,
    val accumulatedDeltaRangeUncertaintyMeters: Double?,
    // Carrier Frequency
    val carrierFrequencyHz: Double?,
    // Carrier Phase
    val carrierPhase: Double?,
    val carrierPhaseUncertainty: Double?,
    // Code Information
    val codeType: String?,
    val codePhase: Double?,
    val pseudorangeMeters: Double?,
    val pseudorangeUncertaintyMeters: Double?,
    val satellitePositionECEF: Vector3D?,
    val satelliteVelocityECEF: Vector3D?,
    val satelliteClockBias: Double?,
    val satelliteClockDrift: Double?,
    val fullInterSignalBiasNanos: Double?,
    val fullInterSignalBiasUncertaintyNanos: Double?,
    val multipathIndicator: Int?,
    val satelliteInterSignalBiasNanos: Double?,
    val satelliteInterSignalBiasUncertaintyNanos: Double?,
    val snrInDb: Double?
)
