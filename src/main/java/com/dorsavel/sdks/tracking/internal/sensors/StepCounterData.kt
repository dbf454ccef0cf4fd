package com.dorsavel.sdks.tracking.internal.sensors

/**
 * Step-count emission.
 */
data class StepCounterData(
    val sensorTimestamp: Double,
    val wallClockTimestamp: Double,
    val count: Long,
)
